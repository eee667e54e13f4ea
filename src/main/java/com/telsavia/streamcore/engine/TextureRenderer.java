/*
 * Draws external OES textures, each fed by a SurfaceTexture, onto the current EGL surface using
 * one shader program and a full-screen quad. Calls must come in this order: construct with an
 * EglCore, then createProgram to compile shaders and generate three texture names, then
 * setupSurfaces to attach SurfaceTextures to those names, then beginDraw to fix blend and program
 * state, then drawFrame once per frame, and release at the end. The screen texture receives camera
 * or display frames. The overlay texture is painted through the Canvas that lockCanvas and
 * unlockCanvas hand out. The bitmap texture holds one still image uploaded at setup. drawFrame
 * chooses which layers to draw, and where, from its arguments and the layout fields of EglCore.
 */
package com.telsavia.streamcore.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class TextureRenderer {

	// screen and cam
	private int screenTextureId;
	// overlay
	private int overlayTextureId;
	// bitmap
	private int bitmapTextureId;

	/**
	 * Shader handle returned by EglCore; 0 means no program, and release checks for that before
	 * deleting.
	 */
	private int program;
	private FloatBuffer vertexBuffer;
	/**
	 * Looked up once in createProgram and reused by every drawTexture call.
	 */
	private int stLocation;
	private int mvpLocation;
	private int positionLocation;
	private int texCoordLocation;

	/**
	 * mvpMatrix stays identity except while drawFrame mirrors the screen layer; stMatrix is
	 * overwritten from each SurfaceTexture's transform before every draw.
	 */
	private float[] mvpMatrix;
	private float[] stMatrix;

	private SurfaceTexture screenTexture;
	private SurfaceTexture overlayTexture;
	private SurfaceTexture bitmapTexture;

	private Surface surface;

	/**
	 * Triangle strip covering clip space from -1 to 1. Each vertex is 5 floats (20 bytes), so
	 * positions start at float 0 and texture coordinates at float 3.
	 */
	private final float vertexData[] = {
		// X, Y, Z, U, V
        -1.0f, -1.0f, 0, 0.f, 0.f,
         1.0f, -1.0f, 0, 1f, 0.f,
        -1.0f, 1.0f, 0, 0.f, 1f,
         1.0f, 1.0f, 0, 1f, 1f,
    };

	private EglCore egl;

	TextureRenderer(EglCore core){

		egl = core;

		// GLES reads client-side vertex arrays from a direct buffer in native byte order; 20
		// floats times 4 bytes is 80 bytes.
		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length
                * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put so GL reads from the first vertex.
        vertexBuffer.put(vertexData).position(0);

		mvpMatrix = new float[16];
        stMatrix = new float[16];
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);

        // -1 marks texture names that are not generated yet; createProgram replaces them.
        overlayTextureId = -1;
        screenTextureId = -1;
        bitmapTextureId = -1;

		overlayTexture = null;
		screenTexture = null;
		bitmapTexture = null;
		surface = null;
	}

	boolean createProgram(){

		String vertexShader = 
			"uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
		String fragmentShader =
			"#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

		// On a 0 result nothing else is set up, and the texture ids stay -1.
		program = egl.createProgram(vertexShader,fragmentShader);
        if (program == 0) {
            return false;
        }

		positionLocation =
                GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation =
                GLES20.glGetAttribLocation(program, "aTextureCoord");

        mvpLocation =
                GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stLocation =
                GLES20.glGetUniformLocation(program, "uSTMatrix");

		// Index 0 is the screen/camera texture, 1 the overlay and 2 the bitmap. Each is bound to
		// the external OES target, which the shader's samplerExternalOES requires.
		int [] textures = new int[3];
        GLES20.glGenTextures(textures.length, textures, 0);
        screenTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, screenTextureId);

        if(!EglCore.checkEglError("glBindTexture mTextureID")){
        	return false;
        }
        // Nearest filtering for minification, linear for magnification, and clamp on both axes,
        // since external OES textures accept only clamp-to-edge wrapping.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        // This result does not stop setup; only the bind checks and the final check can make
        // createProgram return false.
        EglCore.checkEglError("glTexParameter1");

        // 2
        overlayTextureId = textures[1];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, overlayTextureId);

        if(!EglCore.checkEglError("glBindTexture mTextureID_2")){
        	return false;
        }
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        EglCore.checkEglError("glTexParameter2");

        // 3
        bitmapTextureId = textures[2];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, bitmapTextureId);

        if(!EglCore.checkEglError("glBindTexture mTextureID_3")){
        	return false;
        }
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        return EglCore.checkEglError("glTexParameter");
	}

	void setupSurfaces(Bitmap bitmap, SurfaceTexture.OnFrameAvailableListener l){
		// Requires createProgram first so the texture names are valid. Every SurfaceTexture is
		// sized to the EGL width and height.
		screenTexture = new SurfaceTexture(screenTextureId);
		screenTexture.setDefaultBufferSize(egl.width,egl.height);
        // Only screen frames notify the listener; the overlay and bitmap textures are latched on
        // demand in drawFrame.
        screenTexture.setOnFrameAvailableListener(l);

        overlayTexture = new SurfaceTexture(overlayTextureId);
		overlayTexture.setDefaultBufferSize(egl.width,egl.height);
        // Kept so that lockCanvas can paint the overlay texture.
        surface = new Surface(overlayTexture);

        // With a null bitmap, bitmapTexture stays null and drawFrame skips the bitmap layer.
        if(null != bitmap){
        	bitmapTexture = new SurfaceTexture(bitmapTextureId);
			bitmapTexture.setDefaultBufferSize(egl.width,egl.height);
        	Surface tmps = new Surface(bitmapTexture);

      		Canvas canvas;
        	// Above API 22 (LOLLIPOP_MR1) a hardware canvas is used; older versions fall back to a
        	// software canvas.
        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
	          canvas = tmps.lockHardwareCanvas();
	        }else {
	          	canvas = tmps.lockCanvas(null);
	        }
	        // Clears to fully transparent, so pixels the bitmap does not cover keep alpha 0 and
	        // blend through.
	        canvas.drawColor(0,PorterDuff.Mode.CLEAR);

			canvas.drawBitmap(bitmap,0,0,null);
			tmps.unlockCanvasAndPost(canvas);
			// Latches the posted image into the texture, so the temporary Surface can be released
			// while bitmapTexture keeps the content.
			bitmapTexture.updateTexImage();
			tmps.release();
        }
	}

	/**
	 * This state persists across frames: a transparent clear colour, alpha blending so later
	 * layers mix over earlier ones, the program, and texture unit 0, which every drawTexture
	 * samples.
	 */
	void beginDraw(){
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glUseProgram(program);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, screenTextureId);
	}

	void release(){
		if(null != surface)
        	surface.release();

		if(null != overlayTexture)
        	overlayTexture.release();

		if(null != bitmapTexture)
        	bitmapTexture.release();

		if(null != screenTexture)
        	screenTexture.release();

		if(0 != program){
			GLES20.glDeleteProgram(program);
		}
	}

	/**
	 * Returns null until setupSurfaces has created the overlay surface. A non-null canvas must be
	 * handed back through unlockCanvas.
	 */
	Canvas lockCanvas(){
		if(surface != null){
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            	return surface.lockHardwareCanvas();
            }
			else{
            	return surface.lockCanvas(null);
            }
		}
		return null;
	}

	/**
	 * Expects a canvas obtained from lockCanvas; surface must be non-null.
	 */
	void unlockCanvas(Canvas canvas){
		surface.unlockCanvasAndPost(canvas);
	}

	/**
	 * The screen SurfaceTexture that the camera preview or the virtual display writes into.
	 */
	SurfaceTexture getInputTexture(){
		return screenTexture;
	}

	/**
	 * The caller binds the matching texture first. The SurfaceTexture supplies only its transform,
	 * which the vertex shader applies to the quad's texture coordinates.
	 */
	private void drawTexture(SurfaceTexture tex){
		tex.getTransformMatrix(stMatrix);
		vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3,
                GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        // With a 20-byte stride, position 3 makes the same buffer start at U of vertex 0.
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2,
                GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stLocation, 1, false, stMatrix, 0);

		// Four strip vertices form two triangles that fill the current viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Layers are drawn bottom to top: bitmap, then screen, then overlay, each blended over the one
	 * before. Any non-zero video_flags skips the screen and overlay layers. A non-zero
	 * last_overlay_result means the overlay has content to draw.
	 */
	void drawFrame(int current_mode,int video_flags,int last_overlay_result, boolean fc_active){

		// A failed latch is swallowed, so drawing continues with whatever the screen texture last
		// held.
		try{
			screenTexture.updateTexImage();
		}catch(Exception e){}

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		boolean draw_bitmap = false;

		if(bitmapTexture != null)
			draw_bitmap = true;

		if(draw_bitmap){
			// draw bitmap
			bitmapTexture.updateTexImage();
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, bitmapTextureId);

			// Outside mode 0 the bitmap fills the whole output; in mode 0 the current viewport is
			// kept.
			if(current_mode != 0)
				GLES20.glViewport(0,0,egl.width,egl.height);

			drawTexture(bitmapTexture);
		}

		if(current_mode == 0){
			if(video_flags == 0){
				// draw screen
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, screenTextureId);

				// With a bitmap background and mirror set, the scissor confines the screen layer
				// to the EglCore viewport rectangle, so the bitmap stays visible around it.
				if(draw_bitmap && egl.mirror != 0){
					GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		        	GLES20.glScissor(egl.viewportX,0,egl.viewportWidth,egl.viewportHeight);
				}
				drawTexture(screenTexture);

				if(draw_bitmap && egl.mirror != 0){
					GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
				}

				if(last_overlay_result != 0){
					overlayTexture.updateTexImage();
					GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, overlayTextureId);
					drawTexture(overlayTexture);
				}
			}
    	}
    	else{
    		if(video_flags == 0){
    			// draw screen
    			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, screenTextureId);
    			GLES20.glViewport(egl.viewportX,egl.viewportY,egl.viewportWidth,egl.viewportHeight);

    			if(egl.mirror != 0){
    				// Negating X mirrors the screen horizontally. The matrix is reset to identity
    				// afterwards so that later layers are not mirrored.
    				Matrix.scaleM(mvpMatrix,0,-1,1,1);
    			}

    			drawTexture(screenTexture);

    			if(egl.mirror != 0){
    				Matrix.setIdentityM(mvpMatrix,0);
    			}

    			if(last_overlay_result != 0){
    				// draw overlay
					overlayTexture.updateTexImage();
					GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, overlayTextureId);
	    			// The overlay spans the full output rather than the screen viewport.
	    			GLES20.glViewport(0,0,egl.width,egl.height);
	    			drawTexture(overlayTexture);
    			}
    		}

   			if(fc_active){
	    		// draw faceCamera
	    		egl.makeCurrentTexture();

	    		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	    		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, screenTextureId);
				GLES20.glViewport(egl.pictureX, egl.pictureY, egl.pictureWidth, egl.pictureHeight);
				drawTexture(screenTexture);

	    		egl.swapTextureBuffers();
	    		egl.makeCurrent();
	    	}
    	}

		// Submits the composed frame on the main EGL surface, which is the encoder input.
		egl.swapBuffers();
	}

}
