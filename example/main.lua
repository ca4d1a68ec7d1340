-- A Corona app's main.lua that uses every function of plugin.hockey.
local hockey = require "plugin.hockey"
hockey.init("0123456789abcdef0123456789abcdef")
print("main.lua: hockey.init called; pcall(hockey.doNativeCrash) gave", pcall(hockey.doNativeCrash))
-- Later, once the user has answered the permission dialog:
timer.performWithDelay(1000, function()
	hockey.checkForUpdate()
	print("main.lua: hockey.checkForUpdate called")
	timer.performWithDelay(1000, function()
		hockey.unRegisterForUpdate()
		print("main.lua: hockey.unRegisterForUpdate called")
	end)
end)
