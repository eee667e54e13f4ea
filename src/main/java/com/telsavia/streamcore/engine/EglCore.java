/*
 * Owns one EGL14 display, an OpenGL ES 2 context and up to two window surfaces, and works out
 * where the picture sits inside the stream and inside a preview. A caller builds it with the
 * stream size and calls setup to create the display, context and surfaces. It then calls
 * makeCurrent or makeCurrentTexture to bind a surface before GLES20 calls such as createProgram
 * and applyViewport. setLayout fills the rectangles that applyViewport reads. release tears down
 * the EGL objects and resets the handles.
 */
package com.telsavia.streamcore.engine;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.telsavia.streamcore.Logger;

import java.util.Locale;

class EglCore {

    /**
     * Handles start as the EGL no-object constants; release tests eglDisplay against
     * EGL_NO_DISPLAY to decide whether anything needs destroying.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;

    /**
     * eglSurface wraps the Surface passed to setup; eglTextureSurface wraps the SurfaceTexture and
     * stays EGL_NO_SURFACE when setup gets a null one.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface eglTextureSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Stream size in pixels, set by the constructor; setLayout fits the picture inside it.
     */
    int width, height;
    /**
     * Picture rectangle inside the preview, filled only by the camera branch of setLayout.
     */
    int pictureWidth, pictureHeight;
    /**
     * Rectangle inside the stream, handed unchanged to glViewport by applyViewport; all four
     * values are zero until setLayout runs.
     */
    int viewportWidth, viewportHeight;

    int pictureX, pictureY;
    int viewportX, viewportY;

    /**
     * Set to 1 or 0 by the screen branch of setLayout, and also written directly by
     * StreamEncoder.setCameraMirror.
     */
    int mirror;


    /**
     * Only the stream size is stored here; the layout fields stay zero until setLayout runs.
     */
    EglCore(int width, int height) {
        this.height = height;
        this.width = width;
    }

    /**
     * eglGetError returns and clears the calling thread's last EGL error, so this reports only on
     * the most recent EGL call, and a second check after a failure returns true.
     */
    static boolean checkEglError(String msg) {
        int error = EGL14.eglGetError();
        boolean ok = true;
        if (error != EGL14.EGL_SUCCESS) {
            Logger.error(msg + ": EGL error: 0x" + Integer.toHexString(error));
            ok = false;
        }
        return ok;
    }

    /**
     * Returns false as soon as the display, initialization, context or surface step fails; handles
     * created before the failure stay in the fields, where release finds them.
     */
    boolean setup(SurfaceTexture tex, Surface surface) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            Logger.error("unable to get EGL14 display");
            return false;
        }
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor to version[1]; on
        // failure the display field is reset so release skips teardown.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            Logger.error("unable to initialize EGL14");
            return false;
        }

        int[] attrib_list = new int[] {
                EGL14.EGL_RED_SIZE,         8,
                EGL14.EGL_GREEN_SIZE,       8,
                EGL14.EGL_BLUE_SIZE,        8,
                EGL14.EGL_ALPHA_SIZE,       8,
                EGL14.EGL_RENDERABLE_TYPE,  EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        // There is room for one config, so eglChooseConfig stores the first match for 8-bit RGBA
        // with ES2 rendering, and that one config serves the context and both surfaces.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attrib_list, 0, configs, 0, configs.length, numConfigs, 0);
        checkEglError("eglCreateContext RGB888+recordable ES2");

        int[] attrib_list2 = new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // No shared context; EGL_CONTEXT_CLIENT_VERSION 2 asks for an ES 2 context, matching the
        // config's renderable type.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list2, 0);
        if (!checkEglError("eglCreateContext"))
            return false;
        int[] surfAttrs = new int[] { EGL14.EGL_NONE };
        try {
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfAttrs, 0);
            // The second surface is made only for a non-null SurfaceTexture;
            // eglCreateWindowSurface accepts either a Surface or a SurfaceTexture as the native
            // window.
            if (tex != null)
                eglTextureSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], tex, surfAttrs, 0);
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
        // Success here reflects only the last EGL error, not the config check above that only logged.
        return checkEglError("eglCreateWindowSurface");
    }

    /**
     * Mode 0 means screen capture; any other value means camera. Screen height, or camera and
     * preview sizes, must be nonzero, or the integer divisions throw or the float casts saturate.
     */
    void setLayout(int camWidth, int camHeight, int previewWidth, int previewHeight, int screenw, int screenh, int mode) {
        float camRatio = (float) camWidth / (float) camHeight;
        float streamRatio = (float) width / (float) height;

        if (mode == 0) {
            // Screen capture: fill the stream height and center horizontally
            this.viewportY = 0;
            this.viewportHeight = this.height;

            // A portrait screen sets mirror to 1. A wider-than-tall screen is swapped so the
            // shorter side becomes the width. Example: stream 1280x720, screen 1080x2340 gives
            // viewportWidth 1080*720/2340 = 332 and viewportX (1280-332)/2 = 474.
            if (screenw < screenh) {
                mirror = 1;
            }
            else {
                mirror = 0;
                Logger.info("Unexpected screen landscape mode when setting cut bounds");
                int tmp = screenw;
                screenw = screenh;
                screenh = tmp;
            }
            this.viewportWidth = (int) (screenw * ((float) this.height / screenh));
            this.viewportX = (this.width - this.viewportWidth) / 2;
        }
        else
        {
            Logger.info(String.format(Locale.getDefault(), "Camera: %dx%d; Stream: %dx%d", camWidth, camHeight, this.width, this.height));

            // Ratios within 0.001 count as equal, so the camera fills the whole stream instead of
            // a rectangle shaped by integer division. A narrower camera is pillarboxed: 640x480 in
            // a 1280x720 stream gives viewportWidth 720*640/480 = 960 and viewportX (1280-960)/2 =
            // 160.
            if (Math.abs(camRatio - streamRatio) < 0.001f) {
                viewportX = viewportY = 0;
                viewportWidth = width;
                viewportHeight = height;
            } else if (camRatio < streamRatio) {
                viewportHeight = height;
                viewportWidth = viewportHeight * camWidth / camHeight;
                viewportX = (width - viewportWidth)/2;
                viewportY = 0;
            } else {
                viewportWidth = width;
                viewportHeight = viewportWidth * camHeight / camWidth;
                viewportX = 0;
                viewportY = (height - viewportHeight)/2;
            }
            float previewRatio = (float) previewWidth / (float) previewHeight;
            Logger.info(String.format(Locale.getDefault(), "-; P: %dx%d", previewWidth, previewHeight));
            // The same fit is repeated against the preview. For a 1080x1920 preview and a 640x480
            // camera, camRatio is larger, so pictureHeight is 1080*480/640 = 810 and pictureY is
            // (1920-810)/2 = 555.
            if (Math.abs(camRatio - previewRatio) < 0.001f) {
                pictureX = pictureY = 0;
                pictureWidth = previewWidth;
                pictureHeight = previewHeight;
            } else if (camRatio < previewRatio) {
                pictureHeight = previewHeight;
                pictureWidth = pictureHeight * camWidth / camHeight;
                pictureX = (previewWidth - pictureWidth)/2;
                pictureY = 0;
            } else {
                pictureWidth = previewWidth;
                pictureHeight = pictureWidth * camHeight / camWidth;
                pictureX = 0;
                pictureY = (previewHeight - pictureHeight)/2;
            }
            Logger.info(String.format(Locale.getDefault(), "SV: %d,%d %d,%d", viewportX, viewportY, viewportWidth, viewportHeight));
            Logger.info(String.format(Locale.getDefault(), "PV: %d,%d %d,%d", pictureX, pictureY, pictureWidth, pictureHeight));
        }
    }


    /**
     * Needs the context current on this thread and uses whatever setLayout last stored.
     */
    void applyViewport() {
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
    }


    /**
     * Unbinds the context first, then destroys the surfaces and the context, releases this
     * thread's EGL state and terminates the display. The fields are reset afterwards, so a second
     * call makes no EGL calls.
     */
    void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            if (eglTextureSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglTextureSurface);
                eglTextureSurface = EGL14.EGL_NO_SURFACE;
            }
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Binds eglSurface for both drawing and reading; GLES20 calls on this thread target it until
     * another makeCurrent call rebinds.
     */
    void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }
    void swapBuffers() {
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }
    /**
     * Same pattern for the SurfaceTexture surface; swapTextureBuffers presents what was drawn
     * while it was current.
     */
    void makeCurrentTexture() {
        EGL14.eglMakeCurrent(eglDisplay, eglTextureSurface, eglTextureSurface, eglContext);
    }
    void swapTextureBuffers() {
        EGL14.eglSwapBuffers(eglDisplay, eglTextureSurface);
    }


    /**
     * Returns a shader program containing the linked vertex and fragment shaders
     * given by the shader source strings
     */

    int createProgram(String vertexSource, String fragmentSource) {
        // Each failure path returns 0, which GL never uses as a program name, so callers test for
        // 0; a context must be current on this thread.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }

        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            Logger.error("Could not create program");
        }
        else
        {
            GLES20.glAttachShader(program, vertexShader);
            // glGetError is checked after each attach, and on any error the program is deleted and
            // 0 returned.
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                GLES20.glDeleteProgram(program);
                return 0;
            }
            GLES20.glAttachShader(program, fragmentShader);
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                GLES20.glDeleteProgram(program);
                return 0;
            }
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure the info log is written out before the program is deleted.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Logger.error("Could not link program:");
                Logger.error(GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }


    /**
     * Returns the shader handle, or 0 after logging the info log and deleting the shader when
     * GL_COMPILE_STATUS reports failure; createProgram treats 0 as an error.
     */
    private int compileShader(int type, String src) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.error("Could not compile shader " + type + ":");
            Logger.error(" " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }
}
