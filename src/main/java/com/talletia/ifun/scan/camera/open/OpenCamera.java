/*
 * Holds an opened camera with its index, facing and orientation as immutable values set once in
 * the constructor; the index is read only by toString.
 */
package com.talletia.ifun.scan.camera.open;

import android.hardware.Camera;

/**
 * 开启摄像机定义。其中包含摄像机索引、摄像机对象和摄像机的方向
 */

public final class OpenCamera {

    //摄像机索引
    private final int id;

    //摄像机对象
    private final Camera camera;

    //摄像机方向
    private final CameraFacing facing;

    //摄像头原方向
    private final int orientation;

    //构造函数
    public OpenCamera(int id,Camera camera,CameraFacing facing,int orientation) {
        //初始化
        this.id = id;

        //初始化
        this.camera = camera;

        //初始化
        this.facing = facing;

        //初始化
        this.orientation = orientation;
    }

    /**
     * 返回当前摄像机对象
     */
    public Camera getCamera() {
        return  camera;
    }

    /**
     * 返回当前摄像机前后置定义
     */

    public CameraFacing getFacing() {
        return facing;
    }

    /**
     * 返回当前摄像头旋转角度
     */

    public int getOrientation() {
        return  orientation;
    }

    public String toString() {
        // For index 0, facing BACK and orientation 90 this yields "Camera #0 : BACK,90".
        return "Camera #" + id + " : " + facing + ',' + orientation;
    }
}
