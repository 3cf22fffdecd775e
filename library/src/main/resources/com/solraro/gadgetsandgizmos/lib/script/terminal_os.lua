-- Terminal OS for interactive terminal VMs: term.attach() gives the program the session screen
-- (clearing it and homing the cursor), and gizmosOS.boot(program, path) runs the program,
-- printing its error on the screen when it fails.
return function(G, host, screen)
  G.term.attach = function()
    G.term.redirect(screen)
    G.term.setTextColor(G.colors.white)
    G.term.setBackgroundColor(G.colors.black)
    G.term.clear()
    G.term.setCursorPos(1, 1)
  end
  G.gizmosOS = {
    boot = function(program, path)
      G.gizmosOS.path = path
      local ok, err = pcall(program)
      if not ok then
        G.printError(err)
        error(err, 0)
      end
    end,
  }
end
