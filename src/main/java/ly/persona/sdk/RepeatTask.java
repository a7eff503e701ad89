/*
 * Runs a subclass-defined step a bounded number of times: onStart, then onStep while hasNext() is
 * true and count remains, then onFinish.
 */
package ly.persona.sdk;

/**
 * Simple Task for repeating a certain action
 */
abstract class RepeatTask<B> {

    private int initialCount = 0;
    private int remaining = 0;
    boolean finished = false;
    private B data;

    private void decrementRemaining() {
        if (remaining != 0) remaining--;
    }

    private void resetRemaining() {
        remaining = initialCount;
    }

    private boolean hasRemaining() {
        return remaining > 0;
    }

    public B getData() {
        return data;
    }

    public void setData(final B data) {
        this.data = data;
    }

    /**
     * times 0 returns without any callback. A negative count still calls onStart and onFinish but
     * runs no step. For times 3 with hasNext always true, onStep runs three times, and remaining
     * is reset to 3 afterwards.
     */
    protected void runLoop(final int times) {
        if (times == 0) return;
        remaining = times;
        initialCount = times;
        resetRemaining();
        onStart();
        while (hasNext() && hasRemaining()) {
            onStep();
            decrementRemaining();
        }
        resetRemaining();
        onFinish();
    }

    abstract void onStart();

    abstract boolean hasNext();

    abstract void onStep();

    abstract void onFinish();
}
