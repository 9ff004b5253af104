/*
 * Builds an ordered pipeline of ImageProcess steps and runs them on a ProcImage, timing each run.
 * beginWith starts a one-step chain, each then call makes a new chain from a copy of the current
 * step list plus the new step while keeping the copy-source flag, and create hands out the current
 * chain. A run optionally copies the input first, then feeds each step's output into the next
 * step, since each step consumes the image it is given.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ImageProcessChainBuilder {
    private ImageProcessChain processChainInstance;

    private ImageProcessChainBuilder(ImageProcess initialProcess, boolean shouldNotModifySourceBitmap){
        List<ImageProcess> processes = new LinkedList<>();
        processes.add(initialProcess);
        processChainInstance = new ImageProcessChain(processes, shouldNotModifySourceBitmap);
    }

    /**
     * With the flag set, process works on a copy, so the caller's image survives the steps freeing
     * their inputs.
     */
    public static ImageProcessChainBuilder beginWith(ImageProcess initialProcess, boolean shouldNotModifySourceBitmap){
        return new ImageProcessChainBuilder(initialProcess, shouldNotModifySourceBitmap);
    }

    /**
     * Defaults to no copy, so the first step consumes the caller's image.
     */
    public static ImageProcessChainBuilder beginWith(ImageProcess initialProcess){
        return beginWith(initialProcess, false);
    }

    public ImageProcessChainBuilder then(ImageProcess nextProcess){
        // getProcesses returns a copy, so a chain already handed out by create keeps its old step
        // list when more steps are added.
        List<ImageProcess> processes = processChainInstance.getProcesses();
        processes.add(nextProcess);
        processChainInstance = new ImageProcessChain(processes, processChainInstance.isSourceCopied());
        return this;
    }

    public ImageProcessChain create(){
        return processChainInstance;
    }

    public final class ImageProcessChain {
        private final List<ImageProcess> processChain;
        private final boolean copySource;
        /**
         * Milliseconds taken by the last process call, or -1 before the first run.
         */
        private long duration;

        protected ImageProcessChain(List<ImageProcess> processChain, boolean copy){
            this.copySource = copy;
            this.processChain = processChain;
            duration = -1;
        }

        /**
         * Returns a copy of the processes in this chain.
         */
        protected List<ImageProcess> getProcesses(){
            return new LinkedList<>(processChain);
        }

        /**
         * Returns whether BEFORE performing anything, this ImageProcess will copy the source image.
         */
        public boolean isSourceCopied(){
            return this.copySource;
        }

        public ProcImage process(ProcImage image){
            Date startTime = new Date();
            ProcImage in_image = image;
            if (copySource){
                in_image = in_image.copy();
            }
            for (ImageProcess process : processChain){
                // Each step receives the previous step's output; a step that returns its input
                // unchanged passes it straight on.
                in_image = process.process(in_image);
            }

            Date endTime = new Date();
            // Measured with wall-clock Date values, so the duration includes the optional copy.
            duration = endTime.getTime() - startTime.getTime();
            return in_image;
        }

        /**
         * @return Duration in milliseconds that it took to last process the image. or -1 if no processing
         * has been done.
         */
        public long getDuration(){
            return duration;
        }

        public String toString(){
            StringBuilder results = new StringBuilder();
            results.append("Image Process Chain:\nInput -> ");
            for (ImageProcess process : processChain){
                results.append(process.getClass().getCanonicalName() + " -> ");
            }
            results.append("Output\n");
            // A run under 1 ms leaves duration at 0 and prints as not yet performed; 2345 ms
            // prints as 2s 345ms.
            if (duration > 0){
                results.append("Completed processing in ");
                results.append(duration / 1000);
                results.append("s ");
                results.append(duration % 1000);
                results.append("ms");
            } else {
                results.append("Have not yet performed processing");
            }
            return results.toString();
        }
    }
}
