// Stands in for JNLua's JavaFunction (part of the Corona engine, not rebuilt): a Java function that Lua calls.
package com.naef.jnlua;

public interface JavaFunction {
	// Reads the call's arguments from L and returns how many results it leaves.
	int invoke(LuaState L);
}
