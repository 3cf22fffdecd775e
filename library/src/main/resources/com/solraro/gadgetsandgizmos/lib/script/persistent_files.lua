-- Persistent file layer: called with the __lua_host API and the fs the host supplied (or nil).
-- When the session has file storage, fs reaches it through host.storage (paths are relative to
-- the storage root); otherwise calls fall through to the supplied fs, and without either they
-- fail with "No storage media is connected".
local host, supplied = ...
local storage = host.storage

local function available()
  return storage("available") == true
end

local function via(name, operation)
  return function(path, ...)
    if available() or not supplied or not supplied[name] then return storage(operation, path, ...) end
    return supplied[name](path, ...)
  end
end

local layer = {}
layer.exists = via("exists", "exists")
layer.isDir = via("isDir", "isDir")
layer.isReadOnly = via("isReadOnly", "isReadOnly")
layer.list = via("list", "list")
layer.getSize = via("getSize", "getSize")
layer.getCapacity = via("getCapacity", "getCapacity")
layer.getFreeSpace = via("getFreeSpace", "getFreeSpace")
layer.getDrive = via("getDrive", "getDrive")
layer.makeDir = via("makeDir", "makeDir")
layer.delete = via("delete", "delete")
layer.move = via("move", "move")
layer.copy = via("copy", "copy")
layer.open = via("open", "open")
function layer.combine(...)
  local parts = {}
  for _, part in ipairs({ ... }) do
    for piece in tostring(part):gmatch("[^/\\]+") do
      if piece == ".." then parts[#parts] = nil elseif piece ~= "." then parts[#parts + 1] = piece end
    end
  end
  return table.concat(parts, "/")
end
function layer.getName(path)
  local name = tostring(path):match("([^/]+)/*$")
  return name or "root"
end
function layer.getDir(path)
  return tostring(path):match("^(.*)/[^/]*$") or ""
end
if supplied then
  for name, fn in pairs(supplied) do if layer[name] == nil then layer[name] = fn end end
end
fs = layer
