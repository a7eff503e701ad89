package com.obrorio.android.flow;

/**
 * A flow holding resources until released.
 */
public abstract class ManagedFlow extends Flow {
    boolean preRender;

    public abstract void release();

    public void setPreRender(boolean preRender) {
        this.preRender = preRender;
    }
}
