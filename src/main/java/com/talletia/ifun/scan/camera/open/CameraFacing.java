/*
 * Enumerates camera facings: back, front and a third constant named CameraFacing.
 */
package com.talletia.ifun.scan.camera.open;

/**
 * 枚举规定了CameraFacing的摄像机，在前置摄像机和后置摄像机
 */

public enum CameraFacing {

    //后置摄像机
    BACK,
    //前置摄像机
    FRONT,
    CameraFacing;
}
