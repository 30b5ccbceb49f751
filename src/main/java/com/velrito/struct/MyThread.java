/*
 * Extends Thread with a volatile stop flag. Once interrupt has been called, isInterrupted keeps
 * returning true even after the thread's interrupt status is cleared.
 */
package com.velrito.struct;

public class MyThread extends Thread{

    private volatile boolean stoped;

    /**
     * The flag is set before the real interrupt, so a thread woken by it already sees the stop.
     */
    public void interrupt(){
        stoped = true;
        super.interrupt();
    }

    /**
     * Stays true for good after interrupt, unlike the plain status, which catching
     * InterruptedException clears.
     */
    public boolean isInterrupted(){
        return super.isInterrupted() || stoped;
    }

    public MyThread(){
        super();
    }

    public MyThread(Runnable target){
        super(target);
    }

    public MyThread(ThreadGroup group, Runnable target){
        super(group, target);
    }

    public MyThread(String name){
        super(name);
    }

    public MyThread(ThreadGroup group, String name){
        super(group, name);
    }

    public MyThread(Runnable target, String name){
        super(target, name);
    }

    public MyThread(ThreadGroup group, Runnable target, String name){
        super(group, target, name);
    }

    public MyThread(ThreadGroup group, Runnable target, String name, long stackSize){
        super(group, target, name, stackSize);
    }
}
