-- Script runtime: the main body of a script session. It pulls the graph's request through
-- __gng_script.next(), compiles the node source (a chunk returning function(inputs, outputs,
-- _ENV)), runs it as the main program when autoStart is set and again for every execution pulse,
-- passes events to the running coroutines by their filters, and reports outputs, start-up and
-- completion results back through the bridge.
--
-- Under the LuaJ engine the events arrive as the values this coroutine is resumed with, and the
-- ComputerCraft-style APIs come from the bootstrap (fallback.lua) with the terminal library
-- (terminal.lua). Inside a ComputerCraft computer this file runs as startup.lua and the
-- computer's own APIs and event queue are used.
local bridge = __gng_script
local host = __lua_host
local queued = {}

local function queue(...)
  queued[#queued + 1] = table.pack(...)
end

local function pull(mainFilter, handlerFilter)
  if #queued > 0 then return table.remove(queued, 1) end
  bridge.waiting(mainFilter or "", handlerFilter or "")
  if host == nil then return table.pack(os.pullEventRaw()) end
  return table.pack(coroutine.yield())
end

if host ~= nil and bridge.bootstrap then
  local screen = __lua_terminal.create(host.terminalWidth, host.terminalHeight)
  local displays = bridge.bootstrap(_G, host, __lua_terminal, screen, queue)
  host.capture(function()
    local frames = {}
    for name, display in pairs(displays) do frames[name] = __lua_terminal.frame(display) end
    return __lua_terminal.frame(screen), frames
  end)
  if bridge.installOs then bridge.installOs(_G, host, screen) end
end

local state = { revision = 0, values = {}, changes = {}, removed = {}, inputs = {},
  execInputs = {}, execOutputs = {} }

local inputs = setmetatable({}, {
  __index = function(_, name) return state.inputs[name] end,
  __newindex = function() error("Inputs are read-only", 2) end,
  __pairs = function() return next, state.inputs, nil end,
})
local outputs = setmetatable({}, {
  __index = function(_, name) return state.values[name] end,
  __newindex = function(_, name, value)
    if type(name) ~= "string" then error("Output names must be strings", 2) end
    state.values[name] = value
    if value == nil then
      state.changes[name] = nil
      state.removed[#state.removed + 1] = name
    else
      state.changes[name] = value
    end
  end,
  __pairs = function() return next, state.values, nil end,
})

local function flush()
  if next(state.changes) == nil and #state.removed == 0 then return end
  local changes, removed = state.changes, state.removed
  state.changes, state.removed = {}, {}
  bridge.outputs(state.revision, changes, removed)
end

local env = setmetatable({}, { __index = _G })
local node = {}
local persistent = false
local function declare(output, execution)
  return function(name)
    local info = debug and debug.getinfo and debug.getinfo(2, "l")
    bridge.port(name, output, execution, false, info and info.currentline or 0)
  end
end
node.addInputPort = declare(false, false)
node.addOutputPort = declare(true, false)
node.addExecIn = declare(false, true)
node.addExecOut = declare(true, true)
function node.pulse(name) bridge.pulse(name) end
setmetatable(node, {
  __index = function(_, key) if key == "persistentOutputs" then return persistent end end,
  __newindex = function(t, key, value)
    if key == "persistentOutputs" then
      persistent = value and true or false
      bridge.persistence(persistent)
    else
      rawset(t, key, value)
    end
  end,
})
env.node = node
env.gng = { peripheral = peripheral and peripheral.wrap }
env.acc = env.gng

local program
local main, handler, handlerPort
local filters = {}

-- Resumes a coroutine with an event when its filter accepts it; returns false and the error (or
-- nil) once the coroutine has ended.
local function step(co, event)
  local filter = filters[co]
  if event and filter and filter ~= "" and filter ~= event[1] and event[1] ~= "terminate" then
    return true
  end
  local ok, result
  if event then ok, result = coroutine.resume(co, table.unpack(event, 1, event.n))
  else ok, result = coroutine.resume(co) end
  flush()
  if not ok then return false, tostring(result) end
  if coroutine.status(co) == "dead" then return false, nil end
  filters[co] = result
  return true
end

local function run(port)
  local co = coroutine.create(function() return program(inputs, outputs, env) end)
  local alive, err = step(co, nil)
  if not alive then
    bridge.complete(state.revision, err or "", port)
    return nil
  end
  return co
end

local function ready()
  bridge.ready(main ~= nil, handler ~= nil, true)
end

local function sync()
  local update = bridge.next()
  if update == nil then return end
  state.revision = update.revision
  for name, value in pairs(update.inputs or {}) do state.inputs[name] = value end
  for _, name in pairs(update.removed or {}) do state.inputs[name] = nil end
  if update.execInputs then state.execInputs = update.execInputs end
  if update.execOutputs then state.execOutputs = update.execOutputs end
  if update.source then
    main, handler, program = nil, nil, nil
    state.values, state.changes, state.removed = {}, {}, {}
    for name, value in pairs(update.retained or {}) do state.values[name] = value end
    local chunk, err = load(update.source, "@script", "t", env)
    if chunk then
      local ok, result = pcall(chunk)
      if ok and type(result) == "function" then program = result
      else err = tostring(result) end
    end
    if not program then
      bridge.validated(state.revision, err or "Script did not compile")
    elseif not update.autoStart then
      bridge.validated(state.revision, "")
    end
  end
  for name, value in pairs(update.defaults or {}) do
    if state.values[name] == nil then state.values[name] = value end
  end
  if update.source and program and update.autoStart then main = run("startup") end
  if update.run and program then
    handlerPort = update.exec
    env.execEvent = update.exec
    handler = run(update.exec)
  elseif update.run then
    bridge.complete(state.revision, "Script did not compile", update.exec)
  end
end

sync()
ready()
while true do
  local event = pull(main and filters[main], handler and filters[handler])
  if event[1] == "terminate" and host ~= nil then return end
  if event[1] == "__gng_script" then
    sync()
  else
    if main then
      local alive, err = step(main, event)
      if not alive then main = nil bridge.complete(state.revision, err or "", "startup") end
    end
    if handler then
      local alive, err = step(handler, event)
      if not alive then handler = nil bridge.complete(state.revision, err or "", handlerPort) end
    end
  end
  ready()
end
