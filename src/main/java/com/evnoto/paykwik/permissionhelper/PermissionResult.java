/*
 * Each ask ends in one call: all granted, refused but askable again, or refused for good.
 */
package com.evnoto.paykwik.permissionhelper;

/**
 * The answer to ActivityManagePermission.askCompactPermissions.
 */
public interface PermissionResult {

    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
