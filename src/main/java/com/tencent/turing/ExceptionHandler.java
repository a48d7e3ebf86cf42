/*
 * One method letting a component claim a caught throwable, returning whether it took it.
 */
package com.tencent.turing;

public interface ExceptionHandler {

	boolean handleCatchException(Throwable throwable, String channel);
}
