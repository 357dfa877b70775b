package com.eldatia.core;

/**
 * Keeps a rolling average over the last N samples in a ring buffer, overwriting the oldest slot
 * once full.
 */
public class CodePerformanceTimer
 {
     //Class members
     private final int defaultSampleSize = 5;
     private int nextSampleIndex = 0;
     private int samplesInArray = 0;
     private int[] samples = null;
     private float averageTime = 0f;
     private float averageFPS = 0f;
     private long timingStart = 0; //startTime

     //Constructor - uses default number of samples to average
     public CodePerformanceTimer()
     {
         initSampleArray(defaultSampleSize);
     }

     //Constructor
     public CodePerformanceTimer(int averageCount)
     {
         initSampleArray(averageCount);
     }

     //Initialize array vars
     private void initSampleArray(int averageCount)
     {
        samples = new int[averageCount];
     }

     //Record start time of a sample
     public void start()
     {
         timingStart = System.currentTimeMillis();
     }

     //Record time taken and add to array
     //Return currently calculated average time (in ms)
     public float stop()
     {
         ///////Store time taken for this sample, and increment index///////
         samples[nextSampleIndex++] = (int) (System.currentTimeMillis() - timingStart);
         // Grows until the buffer is full, so early averages use only filled slots. For example, 2
         // stops on a 5-slot timer average over 2.
         samplesInArray = Math.max(nextSampleIndex, samplesInArray);
         nextSampleIndex %= samples.length; //Wrap to zero when index >= array.length

         ////////Recalculate average and average frequency (FPS)/////////////
         int totalTimes = 0;
         //Add up time for each sample that is in array
         for (int i = 0; i < samplesInArray; i++)
             totalTimes += samples[i];
         // With averageCount 0 the array is empty, and stop() throws
         // ArrayIndexOutOfBoundsException on its first store.
         averageTime = totalTimes / (float)samplesInArray;
         // Samples under 1 ms average to 0, which makes FPS infinite.
         averageFPS = (1000f / averageTime);
         return averageTime;
     }

     public float getAvgTime()
     {
        return averageTime;
     }

     public float getAvgFPS()
     {
        return averageFPS;
     }

     public long getStartMillis()
     {
        return timingStart;
     }
 }
