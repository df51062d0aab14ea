package com.sysavio.neptune.usermgmt.service;

import com.sysavio.neptune.realm.persist.User;

/**
 * Told of user changes; supplied by an application that plugs in and found by ServiceLoader.
 */
public interface IUserActionCallback {

    void onCreate(User user);

    void onUpdate(User user);

    void onBeforeDelete(User user);

    void onDelete(User user);
}
