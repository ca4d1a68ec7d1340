// Stands in for JNLua's LuaState, handing its work to LuaJ: Java functions read the arguments of
// the call being made, register() makes a module table, and require() of a name that no Lua file
// provides loads the Java class <name>.LuaLoader.
package com.naef.jnlua;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	// As in the engine, one loader a plug-in lives as long as the process.
	private static final Map<String, JavaFunction> loaders = new HashMap<>();
	// The LuaJ state that does the work.
	public final Globals globals = JsePlatform.standardGlobals();
	private Varargs args = LuaValue.NONE;
	private LuaValue result = LuaValue.NIL;

	public LuaState() {
		LuaTable searchers = globals.get("package").get("searchers").checktable();
		searchers.set(searchers.length() + 1, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				String className = name.tojstring() + ".LuaLoader";
				if (!loaders.containsKey(className)) {
					try {
						loaders.put(className, (JavaFunction) Class.forName(className).getDeclaredConstructor().newInstance());
					} catch (ClassNotFoundException e) {
						return valueOf("\n\tno class '" + className + "'");
					} catch (ReflectiveOperationException e) {
						throw new LuaError(e.toString());
					}
				}
				return function(loaders.get(className));
			}
		});
	}

	private LuaValue function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs callArgs) {
				Varargs callerArgs = args;
				args = callArgs;
				try {
					return function.invoke(LuaState.this) > 0 ? result : NONE;
				} catch (RuntimeException e) {
					// A Java exception is a Lua error with its message, so pcall() catches it.
					throw new LuaError(e.toString());
				} finally {
					args = callerArgs;
				}
			}
		};
	}

	public LuaType type(int index) {
		return LuaType.values()[args.arg(index).type()];
	}

	public String typeName(int index) {
		return args.arg(index).typename();
	}

	public String toString(int index) {
		LuaValue value = args.arg(index);
		return value.isstring() ? value.tojstring() : null;
	}

	// Makes the module table, stores it as package.loaded[moduleName] and leaves it as the result.
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), function(function));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		result = module;
	}

	// Runs a chunk of Lua; returns its first result as a string, or null.
	public String run(String chunk, String chunkName) {
		return globals.load(chunk, chunkName).call().optjstring(null);
	}
}
