-- ComputerCraft side of the session terminal: mirrors the computer's native terminal into a
-- window, redirects output to it and returns a capture function that builds the frame table the
-- session reads (the same shape as terminal.lua's frames), for __gng_script.terminalFrame.
local native = term.native()
local width, height = native.getSize()
local screen = window.create(native, 1, 1, width, height, true)
term.redirect(screen)

local HEX = "0123456789abcdef"

return function()
  local w, h = screen.getSize()
  local text, fore, back, palette = {}, {}, {}, {}
  for y = 1, h do text[y], fore[y], back[y] = screen.getLine(y) end
  for i = 0, 15 do
    local r, g, b = screen.getPaletteColour(2 ^ i)
    palette[i + 1] = math.floor(r * 255) * 0x10000 + math.floor(g * 255) * 0x100 + math.floor(b * 255)
  end
  local x, y = screen.getCursorPos()
  local colour = screen.getTextColour()
  return {
    width = w, height = h, text = text, foreground = fore, background = back, palette = palette,
    cursorX = x, cursorY = y, blink = screen.getCursorBlink(),
    cursorColor = HEX:find(colours.toBlit(colour), 1, true) - 1,
  }
end
