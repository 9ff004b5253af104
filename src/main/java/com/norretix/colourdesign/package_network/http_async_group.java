/*
 * Runs a named set of AsyncTasks together and reports to group_async_callback once each one has
 * reported back through group_callback. Tasks are registered with addTask and started with
 * fireTasks. Each task receives its name and this group as an extra trailing dual_container so it
 * can call taskCompleted or taskError.
 */
package com.norretix.colourdesign.package_network;

import android.os.AsyncTask;
import android.util.Log;

import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class http_async_group implements group_callback
{
    /**
     * Pending tasks by name. An entry is removed when its task reports, and the group is done when
     * the map is empty.
     */
    private HashMap<String, AsyncTask<dual_container, Integer, Boolean>> ASYNC_QUEUE = new HashMap<>();
    private HashMap<String, dual_container[]> ASYNC_ARGS = new HashMap<>();
    /**
     * Insertion order of task names; fireTasks starts tasks in this order, and the list is never
     * trimmed.
     */
    private LinkedList<String> KEYS = new LinkedList<>();
    private group_async_callback mCallback;
    private int mKey;

    private int mErrorCount;
    
    public http_async_group(int key, group_async_callback callback)
    {
        mKey = key;
        mCallback = callback;
    }
    
    /**
     * Adding an existing name replaces its task and args in the maps but appends the name to KEYS
     * again.
     */
    public void addTask(String task, AsyncTask<dual_container, Integer, Boolean> async_task, dual_container[] params)
    {
        ASYNC_QUEUE.put(task, async_task);
        ASYNC_ARGS.put(task, params);
        KEYS.add(task);
    }
    
    public void fireTasks()
    {
        for(String key : KEYS)
        {
            ArrayList<dual_container> temp = new ArrayList<>(Arrays.asList(ASYNC_ARGS.get(key)));
            // The appended pair carries the task's name and this group as the last parameter.
            temp.add(new dual_container(key, this));

            ASYNC_QUEUE.get(key).execute(temp.toArray(new dual_container[temp.size()]));
        }
    }

    @Override
    public void taskCompleted(String complete)
    {
        Log.e("[ GROUP TASK COMPLETE ]", complete);

        if(ASYNC_QUEUE.containsKey(complete))
        {
            ASYNC_QUEUE.remove(complete);
            ASYNC_ARGS.remove(complete);
        }

        // A repeated or unknown name still reaches this check, so once the map is empty every
        // further report calls groupAsyncComplete again.
        if(ASYNC_QUEUE.isEmpty())
        {
            mCallback.groupAsyncComplete(mKey);
        }
    }

    @Override
    public void taskError(String complete)
    {
        // Errors are counted but still end the group through groupAsyncComplete, not
        // groupAsyncFailure.
        mErrorCount++;

        Log.e("[ GROUP ASYNC ERROR ]", complete);

        if(ASYNC_QUEUE.containsKey(complete))
        {
            ASYNC_QUEUE.remove(complete);
            ASYNC_ARGS.remove(complete);
        }

        if(ASYNC_QUEUE.isEmpty())
        {
            mCallback.groupAsyncComplete(mKey);
        }
    }
}
