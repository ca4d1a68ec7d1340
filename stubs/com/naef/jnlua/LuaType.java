// Stands in for JNLua's LuaType: Lua's types, in the order of their numbers in Lua and LuaJ.
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
