// Stands in for the Corona engine's CoronaRuntimeTaskDispatcher: bound to one runtime's Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		this.luaState = luaState;
	}
}
