-- Terminal buffers for a script session. Returns a library table:
--   create(width, height) -> a terminal object with the ComputerCraft-style term methods
--   frame(t)              -> a plain snapshot {width, height, text, foreground, background,
--                            palette, cursorX, cursorY, blink, cursorColor} as the host reads it
-- Colours are the sixteen palette colours (1, 2, 4 ... 32768); text and colour rows keep one
-- byte per cell, colour rows as blit digits "0".."f".
local HEX = "0123456789abcdef"
local PALETTE = {
  0xf0f0f0, 0xf2b233, 0xe57fd8, 0x99b2f2, 0xdede6c, 0x7fcc19, 0xf2b2cc, 0x4c4c4c,
  0x999999, 0x4c99b2, 0xb266e5, 0x3366cc, 0x7f664c, 0x57a64e, 0xcc4c4c, 0x111111,
}

local function index(colour)
  if type(colour) ~= "number" or colour < 1 then error("Invalid colour", 3) end
  local i = math.floor(math.log(colour) / math.log(2) + 0.5)
  if 2 ^ i ~= colour or i > 15 then error("Invalid colour", 3) end
  return i
end

local lib = {}

function lib.create(width, height)
  local t = {
    width = width, height = height, cursorX = 1, cursorY = 1, blink = false,
    fg = 0, bg = 15, text = {}, fore = {}, back = {}, palette = {},
  }
  for i = 1, 16 do t.palette[i] = PALETTE[i] end
  local function blank(y)
    t.text[y] = string.rep(" ", t.width)
    t.fore[y] = string.rep(HEX:sub(t.fg + 1, t.fg + 1), t.width)
    t.back[y] = string.rep(HEX:sub(t.bg + 1, t.bg + 1), t.width)
  end
  for y = 1, height do blank(y) end

  local term = {}
  local function put(text, fore, back)
    local y = t.cursorY
    if y < 1 or y > t.height then t.cursorX = t.cursorX + #text return end
    local x = t.cursorX
    local from, to = math.max(1, 2 - x), math.min(#text, t.width - x + 1)
    if from <= to then
      local left, right = x + from - 1, x + to - 1
      t.text[y] = t.text[y]:sub(1, left - 1) .. text:sub(from, to) .. t.text[y]:sub(right + 1)
      t.fore[y] = t.fore[y]:sub(1, left - 1) .. fore:sub(from, to) .. t.fore[y]:sub(right + 1)
      t.back[y] = t.back[y]:sub(1, left - 1) .. back:sub(from, to) .. t.back[y]:sub(right + 1)
    end
    t.cursorX = x + #text
  end
  function term.write(text)
    text = tostring(text)
    put(text, string.rep(HEX:sub(t.fg + 1, t.fg + 1), #text), string.rep(HEX:sub(t.bg + 1, t.bg + 1), #text))
  end
  function term.blit(text, fore, back)
    if #text ~= #fore or #text ~= #back then error("Arguments must be the same length", 2) end
    put(text, fore:lower(), back:lower())
  end
  function term.clear() for y = 1, t.height do blank(y) end end
  function term.clearLine() if t.cursorY >= 1 and t.cursorY <= t.height then blank(t.cursorY) end end
  function term.getCursorPos() return t.cursorX, t.cursorY end
  function term.setCursorPos(x, y) t.cursorX, t.cursorY = math.floor(x), math.floor(y) end
  function term.getCursorBlink() return t.blink end
  function term.setCursorBlink(blink) t.blink = blink and true or false end
  function term.getSize() return t.width, t.height end
  function term.isColor() return true end
  term.isColour = term.isColor
  function term.scroll(lines)
    lines = math.floor(lines)
    local text, fore, back = {}, {}, {}
    for y = 1, t.height do
      local from = y + lines
      if from >= 1 and from <= t.height then
        text[y], fore[y], back[y] = t.text[from], t.fore[from], t.back[from]
      end
    end
    t.text, t.fore, t.back = text, fore, back
    for y = 1, t.height do if not t.text[y] then blank(y) end end
  end
  function term.setTextColor(colour) t.fg = index(colour) end
  function term.getTextColor() return 2 ^ t.fg end
  function term.setBackgroundColor(colour) t.bg = index(colour) end
  function term.getBackgroundColor() return 2 ^ t.bg end
  term.setTextColour, term.getTextColour = term.setTextColor, term.getTextColor
  term.setBackgroundColour, term.getBackgroundColour = term.setBackgroundColor, term.getBackgroundColor
  function term.setPaletteColor(colour, r, g, b)
    local i = index(colour) + 1
    if g == nil then t.palette[i] = math.floor(r) % 0x1000000
    else t.palette[i] = math.floor(r * 255) * 0x10000 + math.floor(g * 255) * 0x100 + math.floor(b * 255) end
  end
  function term.getPaletteColor(colour)
    local rgb = t.palette[index(colour) + 1]
    return math.floor(rgb / 0x10000) / 255, math.floor(rgb / 0x100) % 0x100 / 255, rgb % 0x100 / 255
  end
  term.setPaletteColour, term.getPaletteColour = term.setPaletteColor, term.getPaletteColor
  function term.resize(w, h)
    local text, fore, back = t.text, t.fore, t.back
    t.width, t.height, t.text, t.fore, t.back = w, h, {}, {}, {}
    for y = 1, h do
      blank(y)
      if text[y] then
        t.text[y] = (text[y] .. t.text[y]):sub(1, w)
        t.fore[y] = (fore[y] .. t.fore[y]):sub(1, w)
        t.back[y] = (back[y] .. t.back[y]):sub(1, w)
      end
    end
  end
  term.__state = t
  return term
end

function lib.frame(term)
  local t = term.__state
  local text, fore, back, palette = {}, {}, {}, {}
  for y = 1, t.height do text[y], fore[y], back[y] = t.text[y], t.fore[y], t.back[y] end
  for i = 1, 16 do palette[i] = t.palette[i] end
  return {
    width = t.width, height = t.height, text = text, foreground = fore, background = back,
    palette = palette, cursorX = t.cursorX, cursorY = t.cursorY, blink = t.blink, cursorColor = t.fg,
  }
end

return lib
