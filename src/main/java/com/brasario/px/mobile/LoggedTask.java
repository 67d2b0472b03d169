/*
 * Wraps work for the executor: run gets the input, processes it and sends any Throwable, errors
 * included, to onError, which by default logs the task's name. Simple is the variant without
 * input, and its process calls execute.
 */
package com.brasario.px.mobile;

/**
 * A task for another thread that hands any Throwable to onError, which logs it.
 */
abstract class LoggedTask<T> implements Runnable {
    private final Logger log;

    LoggedTask(Logger log) {
        this.log = log;
    }

    protected abstract String name();

    protected T input() {
        return null;
    }

    protected abstract void process(T input);

    protected void onError(T input, Throwable e) {
        log.error(e, "%s failed", name());
    }

    @Override
    public void run() {
        // Declared outside the try so onError gets the input when process fails, or null when
        // input() itself threw.
        T input = null;
        try {
            input = input();
            process(input);
        } catch (Throwable e) {
            onError(input, e);
        }
    }

    abstract static class Simple extends LoggedTask<Void> {
        Simple(Logger log) {
            super(log);
        }

        protected abstract void execute();

        @Override
        protected void process(Void input) {
            execute();
        }
    }
}
