/*
 * A process-wide singleton holding the latest registered ModuleContext; volatile makes a new
 * registration visible to other threads.
 */
package com.tencent.turing;

/**
 * 当前的模块上下文
 */
public final class ContextRegistry {

	private static final ContextRegistry INSTANCE = new ContextRegistry();

	private volatile ModuleContext moduleContext;

	public static ContextRegistry getInstance() {
		return INSTANCE;
	}

	public void register(ModuleContext moduleContext) {
		this.moduleContext = moduleContext;
	}
}
