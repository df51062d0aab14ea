package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;

import java.util.Collection;

/**
 * Supplies the modules of an application; implemented by the applications that plug in and found
 * by ServiceLoader.
 */
public interface IModuleProvider {

    Collection<IModule> getModules();
}
