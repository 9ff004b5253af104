/*
 * Submits fetcher calls as high-priority tasks on the shared background executor. Each fetcher
 * constructor, and PostProdImageFetch, stores its argument in a field and queues a task that
 * invokes that fetcher. The caller returns immediately after submission. An
 * IndexOutOfBoundsException from a task is caught: it is printed for the constructors and dropped
 * for product images. The no-argument constructor queues nothing and is the way to reach
 * PostProdImageFetch alone.
 */
package com.norretix.colourdesign.custom_classes;

import com.norretix.colourdesign.package_multithreading.DefaultExecutorSupplier;
import com.norretix.colourdesign.package_multithreading.Priority;
import com.norretix.colourdesign.package_multithreading.PriorityRunnable;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

public class PostFetch {
    image_fetch fetcher;
    cms_calls.getListProductImageNonAsync fetcher_2;
    cms_calls.networkUniversal fetcher_3;
    dual_container[] fetcher_3_objects;

    public PostFetch(){}

    public PostFetch(image_fetch fetcher){
        this.fetcher = fetcher;
        DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                .submit(new PriorityRunnable(Priority.HIGH) {
                    @Override
                    public void run() {
                        try {
                            PostFetch.this.fetcher.postNonAsync();
                        } catch (IndexOutOfBoundsException e)
                        { e.printStackTrace(); }
                    }
                });
    }

    public PostFetch(cms_calls.networkUniversal fetcher, dual_container ...objects){
        this.fetcher_3 = fetcher;
        this.fetcher_3_objects = objects;
        DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                .submit(new PriorityRunnable(Priority.HIGH) {
                    @Override
                    public void run() {
                        try {
                            // Passes on the varargs array captured at construction as it stands;
                            // with no objects it is an empty array.
                            PostFetch.this.fetcher_3.execute(fetcher_3_objects);
                        } catch (IndexOutOfBoundsException e)
                        { e.printStackTrace(); }
                    }
                });
    }

    /**
     * The task reads the field, not the parameter, so calling this again before an earlier task
     * runs leaves both tasks using the newer fetcher.
     */
    public void PostProdImageFetch(cms_calls.getListProductImageNonAsync fetcher_2){
        this.fetcher_2 = fetcher_2;
        DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                .submit(new PriorityRunnable(Priority.HIGH) {
                    @Override
                    public void run() {
                        try {
                            PostFetch.this.fetcher_2.post();
                        } catch (IndexOutOfBoundsException e)
                        {  }
                    }
                });
    }
}
