/*
 * Engine managers by integer key; getModules returns the registry itself, so
 * getModules().getModuleMap() is this same map. The HashMap has no locking of its own.
 */
package com.tencent.turing;

import java.util.HashMap;
import java.util.Map;

/**
 * 模块表，key 10 为手势监听管理器
 */
public final class ModuleRegistry {

	private final Map<Integer, EngineManager> moduleMap = new HashMap<Integer, EngineManager>();

	public ModuleRegistry getModules() {
		return this;
	}

	public Map<Integer, EngineManager> getModuleMap() {
		return moduleMap;
	}
}
