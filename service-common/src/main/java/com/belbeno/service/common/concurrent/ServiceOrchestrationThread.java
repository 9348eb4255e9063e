/*
 * Static single-thread executor backed by one daemon thread named ServiceOrchestrationThread.
 * Tasks given to invokeLater run one at a time in submission order, and
 * isServiceOrchestrationThread tells callers whether they are already on that thread.
 */
package com.belbeno.service.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ServiceOrchestrationThread
   {
   public static void invokeLater(Runnable runnable)
      {
      ms_executor.execute(runnable);
      }

   public static boolean isServiceOrchestrationThread()
      {
      // Identification is by thread name only, so any other thread given the same name also passes
      // this check.
      return Thread.currentThread().getName().equals(ms_threadName);
      }

   private ServiceOrchestrationThread()
   {

   }

   private static String          ms_threadName = "ServiceOrchestrationThread";
   private static ExecutorService ms_executor;

   static
      {
      ThreadFactory factory = new ThreadFactory()
      {

         @Override
         public Thread newThread(Runnable runnable)
            {
            Thread thread = new Thread(runnable);
            thread.setName(ms_threadName);
            // Daemon, so the executor does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
            }

      };
      ms_executor = Executors.newSingleThreadExecutor(factory);
      }
   }
