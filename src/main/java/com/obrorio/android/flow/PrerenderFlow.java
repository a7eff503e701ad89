package com.obrorio.android.flow;

/**
 * A flow that can load its page before it is shown.
 */
public abstract class PrerenderFlow extends ManagedFlow {
}
