/*
 * Compiles a vertex source and a fragment source, links them into one program and keeps its id so
 * subclasses can look up attribute and uniform locations. A compile or link failure throws
 * IllegalStateException carrying the GL info log and the subclass's name. Every call needs a
 * current GL context on the calling thread.
 */
package org.nortavo.livewallpapertulips.common.shaders;

import android.opengl.GLES20;

/**
 * A GLSL ES 1.00 program, compiled and linked in the current GL context when it is created.
 */
public abstract class BaseShader {
    protected final int programID;

    protected BaseShader(String vertexSource, String fragmentSource) {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        programID = GLES20.glCreateProgram();
        GLES20.glAttachShader(programID, vertexShader);
        GLES20.glAttachShader(programID, fragmentShader);
        GLES20.glLinkProgram(programID);
        // Attached shaders are freed with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programID, GLES20.GL_LINK_STATUS, status, 0);
        // The info log is fetched first, because after glDeleteProgram the id no longer names a
        // program to query.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(programID);
            GLES20.glDeleteProgram(programID);
            throw new IllegalStateException(getClass().getSimpleName() + " does not link: " + log);
        }
    }

    /**
     * Returns the shader object id on success; a shader that fails to compile is deleted before
     * the exception is thrown.
     */
    private int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException(getClass().getSimpleName() + " does not compile: " + log);
        }
        return shader;
    }

    /**
     * GL returns -1 when the linked program has no active attribute of that name, for example one
     * that the shader never reads.
     */
    protected int attribute(String name) {
        return GLES20.glGetAttribLocation(programID, name);
    }

    protected int uniform(String name) {
        return GLES20.glGetUniformLocation(programID, name);
    }

    public void use() {
        GLES20.glUseProgram(programID);
    }

    /**
     * Frees the program in the current context; programID keeps the old number, which no longer
     * names anything afterwards.
     */
    public void delete() {
        GLES20.glDeleteProgram(programID);
    }
}
