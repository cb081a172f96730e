/*
 * Unity activity that exposes camera face-tracking calls to the Unity side.
 * StartCameraAndInitialize creates the frame grabber and blocks until it has captured one frame;
 * the pose, eye and detection getters return null or -1 until that grabber exists. On each render
 * frame, SetGLTextureID_YUV or SetGLTextureID_RBG copies the grabber's latest buffer into
 * caller-owned GL textures on the calling thread's GL context. Separately, SetFlashModeOn opens a
 * static camera handle to light the torch, and Release or onDestroy frees that handle through
 * releaseFlash.
 */
package com.rennoro.rigidfacetracking;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.aipai.recnow.RecNow;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RigidFaceTrackingPlugin extends UnityPlayerActivity
{
	//指向当前类名称的静态只读字符串变量，用作Log输出的标签
    private static final String LOGTAG = RigidFaceTrackingPlugin.class.getName();
	
	//相机变量
    private static Camera camera;
	//相机参数
    private static Camera.Parameters parameters;
    /**
     * Incremented once per texture-upload call, on both the YUV and the RGBA path.
     */
    private int frameCount = 0;
    
    //相机采集得到的视频帧Grabber
    private CameraFrameGrabber mCameraFrameGrabber;
    
    //静态函数，被外部调用从而创建RigidFaceTrackingPlugin的当前Activity
    public static void launchActivity(Activity root) {
    	// Starts this activity from the given one through an explicit intent naming this class.
    	Log.d(RigidFaceTrackingPlugin.LOGTAG, "launchActivity RigidFaceTrackingPlugin called!");
        Intent intent = new Intent(root,RigidFaceTrackingPlugin.class);
        root.startActivity(intent);
    }
    
    //重载父类UnityPlayerActivity的onCreate函数
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	//信息输出打印
    	Log.d(RigidFaceTrackingPlugin.LOGTAG, "onCreate called!");

    	// Gives the Unity view input focus so it receives key events once the activity is shown.
    	View playerView = mUnityPlayer.getView();
    	playerView.requestFocus();
    	
    	//初始化RecNow
    	RecNow.initializeWithApplication(getApplication());
    }

    /**
     * Frees the torch camera before the Unity player tears down, so the static handle does not
     * stay open after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
    	releaseFlash();
    	super.onDestroy();
    }
    
    
	
    /**
     * Picks the preview size from cameraMode: 0 gives 320x240, 2 gives 1280x720, and any other
     * value, such as 1 or -5, falls back to 640x480. It then blocks the calling thread, polling
     * every 30 ms, until the grabber reports its first frame, so pose data can be read as soon as
     * it returns.
     */
    public void StartCameraAndInitialize(int cameraMode, boolean isFrontal, double fovx, int rotateMode, boolean highQuality)
    {
    	Log.d(LOGTAG, "Enter StartCameraAndInitialize function!");
    	//相机图像帧对象定义
        mCameraFrameGrabber = new CameraFrameGrabber();
        
        //根据传入的分辨率模式确定预览分辨率
        if(cameraMode == 0)
        	mCameraFrameGrabber.startPreview(320, 240,isFrontal,fovx,rotateMode,highQuality);
        else if(cameraMode == 2)
        	mCameraFrameGrabber.startPreview(1280, 720,isFrontal,fovx,rotateMode,highQuality);
        else
        	mCameraFrameGrabber.startPreview(640, 480,isFrontal,fovx,rotateMode,highQuality);
        
        //等待采集到第一帧
        while (mCameraFrameGrabber.mFrameNbr < 1) 
        {
        	try
        	{
        		Thread.sleep(30);
	        }
        	catch (InterruptedException e) 
	    	{
	    		// Restores the interrupt flag instead of swallowing it; the loop still keeps
	    		// polling, because it exits only once a frame arrives.
	    		Thread.currentThread().interrupt();
	    	}
		}
    }


    /**
     * Returns null until StartCameraAndInitialize has created the grabber, then forwards to the
     * grabber's pose.
     */
    public float[] GetPose() 
    {
        if (mCameraFrameGrabber != null)
        {
        	return mCameraFrameGrabber.GetPose();
        }
        else
        {
        	return null;
        }
    }
    
    public float[] GetEyesPosition() 
    {
        if (mCameraFrameGrabber != null)
        {
        	return mCameraFrameGrabber.GetEyesPosition();
        }
        else
        {
        	return null;
        }
    }
    
    
    /**
     * -1 marks that no grabber has been created yet.
     */
    public int GetDetect() 
    {
        if (mCameraFrameGrabber != null)
        {
            return mCameraFrameGrabber.GetFaceDetected();
        }
        else
        {
        	return -1;
        }
    }

	
	/**
	 * Frees the torch camera first, then stops the grabber's preview; the grabber must already
	 * exist, so StartCameraAndInitialize has to run before this.
	 */
	public void Release() 
	{
		releaseFlash();
		mCameraFrameGrabber.releasePreview();		
		}
    	
 	
	/**
	 * Uploads the current frame as two textures: the full-size luminance plane into the Y texture,
	 * then the interleaved chroma at half width and height as two-channel luminance-alpha. For a
	 * 640x480 preview the Y plane is 307200 bytes, and the UV texture is 320x240 texels of 2
	 * bytes, another 153600 bytes. Uploads are skipped while the preview size is zero or no buffer
	 * exists, but the pose is still returned.
	 */
	public float[] SetGLTextureID_YUV(int _YTexturePtr, int _UVTexturePtr) 
	{
		frameCount++;
		int pWidth = this.mCameraFrameGrabber.getCameraPreviewWidth();
		int pHeight = this.mCameraFrameGrabber.getCameraPreviewHeight();
		if ((pWidth != 0) && (pHeight != 0)) {
			ByteBuffer mPtrByteBufferYUV = mCameraFrameGrabber.getPtrByteBufferYUV();
			if(mPtrByteBufferYUV != null)
			{
				// NEAREST minification needs no mipmaps, so the texture is complete with only
				// level 0 uploaded.
				GLES20.glBindTexture(GL10.GL_TEXTURE_2D, _YTexturePtr);
				GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pWidth, pHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mPtrByteBufferYUV);  
				// The UV upload reads from the first byte after the Y plane.
				mPtrByteBufferYUV.position(pWidth*pHeight);
				GLES20.glBindTexture(GL10.GL_TEXTURE_2D, _UVTexturePtr);
				GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);     
				GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, pWidth/2, pHeight/2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, mPtrByteBufferYUV);    
				// Rewinds the buffer so the next Y upload starts at byte 0 again.
				mPtrByteBufferYUV.position(0);
			}
		}
	       
		return mCameraFrameGrabber.getCurrentPose();
	}
	
	
	public void SetNewDeviceOrientation(int _screenOrientationIdx) 
	{
		Log.d(LOGTAG, "orientation changed");
		mCameraFrameGrabber.SetDeviceOrientation(_screenOrientationIdx);		
		
	}
	
	
	/**
	 * Single-texture variant: uploads the grabber's RGBA buffer at full preview size and, unlike
	 * the YUV path, returns no pose.
	 */
	public void SetGLTextureID_RBG(int _RGBTexturePtr) 
	{ 		
		frameCount++;
		int pWidth = this.mCameraFrameGrabber.getCameraPreviewWidth();
		int pHeight = this.mCameraFrameGrabber.getCameraPreviewHeight();    
		if ((pWidth != 0) && (pHeight != 0)) {
			 ByteBuffer mPtrByteBufferRGBA = mCameraFrameGrabber.getPtrByteBufferRGBA();
			 if(mPtrByteBufferRGBA != null)
			 {
				 GLES20.glBindTexture(GL10.GL_TEXTURE_2D, _RGBTexturePtr);
				 GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				 GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				 GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, pWidth, pHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPtrByteBufferRGBA);
			 }
		 }
	} 	
	
	/**
	 * Returns 1 when torch mode was applied and 0 when no camera could be opened.
	 */
	public int SetFlashModeOn() 
	{
		Log.d(LOGTAG, "Enter SetFlashModeOn function!");
		// Opens the default camera only once, until Release or onDestroy releases it; later calls
		// reuse the static camera and switch the torch on again.
		if(camera == null)
		{		
		    camera = Camera.open();
		}
		if (camera != null)
		{
		    Log.i("Camera", "OK");       
		    // Reads the current parameters before changing the flash mode, so the other settings
		    // are kept when they are written back.
		    parameters = camera.getParameters();
		    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		    camera.setParameters(parameters);
		   
		    return 1;
		}
		else
		{
		    Log.i("Camera", "NOK"); 
		    return 0;
		}   		    	
	}

	/**
	 * Nulls the static handle after releasing it, so a later SetFlashModeOn opens the camera again
	 * and a second release does nothing.
	 */
	private static void releaseFlash()
	{
		if (camera != null)
		{
			camera.release();
			camera = null;
		}
	}
}
