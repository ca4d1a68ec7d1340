// Stands in for the Corona engine's CoronaRuntime: holds one activity's Lua state, with Corona's
// timer.performWithDelay(delay, listener), which calls the listener on the UI thread after the delay.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	public CoronaRuntime() {
		LuaTable timer = new LuaTable();
		timer.set("performWithDelay", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue delay, LuaValue listener) {
				new Handler(Looper.getMainLooper()).postDelayed(listener::call, delay.checklong());
				return NIL;
			}
		});
		luaState.globals.set("timer", timer);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
