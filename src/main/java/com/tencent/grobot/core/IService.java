package com.tencent.grobot.core;

/**
 * Marker for the services GRobotManager builds by class name.
 */
public interface IService {
}
