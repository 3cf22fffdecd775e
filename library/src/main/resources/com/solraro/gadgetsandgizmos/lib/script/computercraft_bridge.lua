-- Startup program of the headless ComputerCraft computer behind a LuaJ session
-- (ComputerCraftLuaJHost). It hands the addon APIs and modules to the session through
-- __gng_addon.ready, forwards the computer's events, and runs the peripheral and function calls
-- the session queues, answering each through __gng_addon.complete.
local bridge = __gng_addon
local refs, nextRef = {}, 0

local function encode(value, depth)
  depth = depth or 0
  if depth > 16 then error("Addon value is nested too deeply", 0) end
  local kind = type(value)
  if kind == "function" then
    nextRef = nextRef + 1
    refs[nextRef] = value
    return { kind = "function", ref = nextRef }
  elseif kind == "table" then
    local entries = {}
    for key, entry in pairs(value) do
      if type(key) == "string" or type(key) == "number" then
        entries[#entries + 1] = { key, encode(entry, depth + 1) }
      end
    end
    return { kind = "table", entries = entries }
  elseif kind == "string" or kind == "number" or kind == "boolean" then
    return value
  end
  return nil
end

local function pack(ok, ...)
  local values = table.pack(...)
  local result = { n = values.n }
  for i = 1, values.n do result[i] = encode(values[i]) end
  return ok, result
end

local globals, loaded = {}, {}
for _, name in ipairs(bridge.apis()) do globals[name] = encode(_G[name]) end
for _, name in ipairs(bridge.modules()) do
  local ok, module = pcall(require, name)
  if ok then loaded[name] = encode(module) end
end
bridge.ready(globals, loaded)

local function run(command)
  local args = command.args or { n = 0 }
  local list = {}
  for i = 1, args.n or 0 do list[i] = args[i] end
  local target
  if command.kind == "peripheral" then
    target = function(...) return peripheral.call(command.name, command.method, ...) end
  elseif command.kind == "function" then
    target = refs[command.ref]
  end
  if not target then
    bridge.complete(command.id, false, { n = 1, "Unknown addon call" })
    return
  end
  bridge.complete(command.id, pack(pcall(target, table.unpack(list, 1, args.n or 0))))
end

while true do
  local event = table.pack(os.pullEventRaw())
  if event[1] ~= "__gng_addon_call" then bridge.event(table.unpack(event, 1, event.n)) end
  local command = bridge.next()
  while command do
    run(command)
    command = bridge.next()
  end
end
