/*
 * Tells an optional listener about pushes, pops and clears before performing them, passing the
 * size the stack will have afterwards. Only one listener is kept; addPushPopListener replaces the
 * previous one.
 */
package com.norretix.colourdesign.custom_classes;

import java.util.Stack;

public class LoudStack<E> extends Stack<E> {

    public interface StackPushPopListener{
        void pushOccured(int noOfItems);
        void popOccured(int noOfItems);
        void stackCleared();
    }

    StackPushPopListener mListener;
    public String mId = "";

    @Override
    public E push(E item) {
        if (mListener != null)
            mListener.pushOccured(this.size() + 1);
        return super.push(item);
    }

    @Override
    public synchronized E pop() {
        if (mListener != null)
            mListener.popOccured(this.size() - 1);
        return super.pop();
    }

    @Override
    public void clear() {
        if (mListener != null)
            mListener.stackCleared();
        super.clear();
    }

    public void addPushPopListener(StackPushPopListener listener){
        mListener = listener;
    }
}
