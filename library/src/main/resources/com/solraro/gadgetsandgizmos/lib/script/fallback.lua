-- Bootstrap for sessions that run without ComputerCraft: installs ComputerCraft-style globals
-- (os, sleep, term, print, write, printError, read-free colours, peripheral, http, rednet,
-- textutils JSON and fs when the host gave none) on top of the __lua_host API. Device and
-- network calls go out through host.call and wait for the matching __lua_call reply event.
-- Returns the table of monitor terminals opened through peripheral.wrap, keyed by device name.
return function(G, host, terminalLib, screen, queue)
  local displays = {}

  local function await(id)
    while true do
      local event = table.pack(coroutine.yield("__lua_call"))
      if event[1] == "__lua_call" and event[2] == id then
        if not event[3] then error(event[4], 0) end
        local values = event[4] or {}
        return table.unpack(values, 1, values.n or #values)
      elseif event[1] == "terminate" then
        error("Terminated", 0)
      end
    end
  end

  local function call(name, method, ...)
    return await(host.call(name, method, ...))
  end

  -- require keeps LuaJ's preload and Lua file searchers and drops its Java class searcher.
  G.package.searchers = { G.package.searchers[1], G.package.searchers[2] }

  local os = G.os or {}
  G.os = os
  function os.pullEventRaw(filter) return coroutine.yield(filter) end
  function os.pullEvent(filter)
    local event = table.pack(coroutine.yield(filter))
    if event[1] == "terminate" then error("Terminated", 0) end
    return table.unpack(event, 1, event.n)
  end
  function os.queueEvent(...) queue(...) end
  function os.startTimer(seconds) return host.timer(seconds) end
  function os.cancelTimer(id) host.cancelTimer(id) end
  function os.clock() return host.clock() end
  function os.epoch() return host.epoch() end
  function os.time() return ((host.dayTicks() + 6000) % 24000) / 1000 end
  function os.day() return math.floor((host.dayTicks() + 6000) / 24000) + 1 end
  function os.getComputerID() return host.id end
  os.computerID = os.getComputerID
  function os.getComputerLabel() return nil end
  function G.sleep(seconds)
    local timer = os.startTimer(seconds or 0)
    repeat local _, id = os.pullEvent("timer") until id == timer
  end

  G.colors = G.colors or {
    white = 1, orange = 2, magenta = 4, lightBlue = 8, yellow = 16, lime = 32, pink = 64, gray = 128,
    lightGray = 256, cyan = 512, purple = 1024, blue = 2048, brown = 4096, green = 8192, red = 16384,
    black = 32768,
  }
  G.colours = G.colours or G.colors

  local current = screen
  local term = {}
  for name, fn in pairs(screen) do
    if type(fn) == "function" then term[name] = function(...) return current[name](...) end end
  end
  function term.current() return current end
  function term.native() return screen end
  function term.redirect(target) local previous = current current = target return previous end
  G.term = term

  function G.write(text)
    text = tostring(text)
    local width, height = term.getSize()
    local lines = 0
    for piece, newline in text:gmatch("([^\n]*)(\n?)") do
      while #piece > 0 do
        local x, y = term.getCursorPos()
        local room = width - x + 1
        if room <= 0 then
          if y >= height then term.scroll(1) term.setCursorPos(1, height) else term.setCursorPos(1, y + 1) end
          lines = lines + 1
          room = width
        end
        term.write(piece:sub(1, room))
        piece = piece:sub(room + 1)
      end
      if newline == "\n" then
        local _, y = term.getCursorPos()
        if y >= height then term.scroll(1) term.setCursorPos(1, height) else term.setCursorPos(1, y + 1) end
        lines = lines + 1
      end
      if newline == "" then break end
    end
    return lines
  end
  function G.print(...)
    local parts = table.pack(...)
    for i = 1, parts.n do parts[i] = tostring(parts[i]) end
    local text = table.concat(parts, "\t", 1, parts.n)
    host.call("__print", "print", text)
    return G.write(text .. "\n")
  end
  function G.printError(...)
    local colour = term.getTextColor()
    term.setTextColor(G.colors.red)
    G.print(...)
    term.setTextColor(colour)
  end

  local peripheral = {}
  local function device(name)
    for _, found in ipairs(host.devices()) do
      if found.name == name then return found end
      for _, alias in ipairs(found.aliases) do if alias == name then return found end end
    end
  end
  function peripheral.getNames()
    local names = {}
    for _, found in ipairs(host.devices()) do names[#names + 1] = found.name end
    return names
  end
  function peripheral.isPresent(name) return device(name) ~= nil end
  function peripheral.getType(name)
    local found = device(name)
    if found then return found.type end
  end
  function peripheral.hasType(name, kind)
    local found = device(name)
    if not found then return nil end
    if found.type == kind then return true end
    for _, other in ipairs(found.types) do if other == kind then return true end end
    return false
  end
  function peripheral.getMethods(name)
    local found = device(name)
    if found then return found.methods end
  end
  function peripheral.call(name, method, ...)
    return call(name, method, ...)
  end
  function peripheral.wrap(name)
    local found = device(name)
    if not found then return nil end
    if found.type == "monitor" and not found.native then
      if not displays[found.name] then
        local width, height = host.terminalSize(found.name)
        displays[found.name] = terminalLib.create(width or 51, height or 19)
      end
      return displays[found.name]
    end
    local wrapped = {}
    for _, method in ipairs(found.methods) do
      wrapped[method] = function(...) return call(found.name, method, ...) end
    end
    return wrapped
  end
  function peripheral.find(kind)
    local found = {}
    for _, name in ipairs(peripheral.getNames()) do
      if peripheral.hasType(name, kind) then found[#found + 1] = peripheral.wrap(name) end
    end
    return table.unpack(found)
  end
  G.peripheral = peripheral

  local http = {}
  local function response(code, body, headers)
    local offset = 1
    return {
      getResponseCode = function() return code end,
      getResponseHeaders = function() return headers end,
      readAll = function() local rest = body:sub(offset) offset = #body + 1 return rest end,
      readLine = function()
        if offset > #body then return nil end
        local finish = body:find("\n", offset, true) or #body + 1
        local line = body:sub(offset, finish - 1)
        offset = finish + 1
        return line
      end,
      close = function() end,
    }
  end
  local function options(url, body, headers, method)
    if type(url) == "table" then
      return url.url, url.body, url.headers, url.method, url.redirect ~= false, url.timeout or 0
    end
    return url, body, headers, method, true, 0
  end
  function http.request(url, body, headers, method)
    local target, payload, head, verb, redirect, timeout = options(url, body, headers, method)
    host.call("__http_async", "request", target, verb or (payload and "POST" or "GET"), payload, head, redirect, timeout)
    return true
  end
  local function sync(url, body, headers, method)
    local target, payload, head, verb, redirect, timeout = options(url, body, headers, method)
    local ok, code, bytes, received = pcall(call, "__http", "request", target,
      verb or (payload and "POST" or "GET"), payload, head, redirect, timeout)
    if not ok then return nil, code end
    local handle = response(code, bytes, received)
    if code >= 400 then return nil, "HTTP request failed with status " .. code, handle end
    return handle
  end
  function http.get(url, headers) return sync(url, nil, headers, "GET") end
  function http.post(url, body, headers) return sync(url, body or "", headers, "POST") end
  function http.checkURL(url) return call("__http_check", "check", url) end
  function http.checkURLAsync(url) host.call("__http_check_async", "check", url) return true end
  local function socket(id, url)
    return {
      send = function(message, binary) call("__websocket_send", "send", id, message, binary) end,
      receive = function(timeout)
        local timer = timeout and os.startTimer(timeout)
        while true do
          local event = table.pack(os.pullEvent())
          if event[1] == "websocket_message" and event[2] == url then
            return event[3], event[4]
          elseif event[1] == "websocket_closed" and event[2] == url or event[1] == "timer" and event[2] == timer then
            return nil
          end
        end
      end,
      close = function() call("__websocket_close", "close", id) end,
    }
  end
  function http.websocketAsync(url, headers)
    local target, _, head, _, _, timeout = options(url, nil, headers)
    host.call("__websocket_async", "open", target, head, timeout)
    return true
  end
  function http.websocket(url, headers)
    local target, _, head, _, _, timeout = options(url, nil, headers)
    local ok, id = pcall(call, "__websocket", "open", target, head, timeout)
    if not ok then return false, id end
    return socket(id, target)
  end
  G.http = http

  local rednet = {}
  function rednet.send(recipient, message, protocol)
    return call("__rednet", "send", recipient, message, protocol)
  end
  function rednet.broadcast(message, protocol)
    return call("__rednet", "send", nil, message, protocol)
  end
  function rednet.receive(protocol, timeout)
    local timer = timeout and os.startTimer(timeout)
    while true do
      local event = table.pack(os.pullEvent())
      if event[1] == "rednet_message" and (protocol == nil or event[4] == protocol) then
        return event[2], event[3], event[4]
      elseif event[1] == "timer" and event[2] == timer then
        return nil
      end
    end
  end
  G.rednet = rednet

  G.textutils = G.textutils or {}
  function G.textutils.unserializeJSON(text) return host.parseJSON(text) end
  G.textutils.unserialiseJSON = G.textutils.unserializeJSON

  return displays
end
