package app.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Static facade that fans each call out to every planted tree; with no tree planted, every call
 * does nothing.
 */
public final class AppLogger {
  /** An empty set of trees. */
  private static final LogTree[] NO_TREES = new LogTree[0];
  /* Both fields guarded by 'trees'. */
  private static final List<LogTree> trees = new ArrayList<>();

  /**
   * Copy-on-write snapshot of trees: it is replaced whole under the lock and read without it.
   * Volatile makes the newest array visible to every thread, and a plant during a log call cannot
   * disturb that call's loop.
   */
  static volatile LogTree[] plantedTrees = NO_TREES;

  /** Log a debug message with optional format args. */
  public static void debug(String message, Object... args) {
    broadcastTree.debug(message, args);
  }

  public static void error(String message, Object... args) {
    broadcastTree.error(message, args);
  }

  /** Log an info message with optional format args. */
  public static void info(String message, Object... args) {
    broadcastTree.info(message, args);
  }

  /** Logs the stack trace of the specified throwable. */
  public static void logThrowable(Throwable t) {
    broadcastTree.logThrowable(t);
  }

  /** Forms the callers use: a message logs at debug level, a throwable logs its stack trace. */
  public static void log(String message, Object... args) {
    debug(message, args);
  }

  public static void log(Throwable t) {
    logThrowable(t);
  }

  public static void logException(Throwable t) {
    logThrowable(t);
  }

  public static void logError(Throwable t) {
    logThrowable(t);
  }

  public static void error(Throwable t) {
    logThrowable(t);
  }

  /** Log a warning message with optional format args. */
  public static void warn(String message, Object... args) {
    broadcastTree.warn(message, args);
  }

  private static final LogTree broadcastTree =
      new LogTree() {

        @Override
        public void error(String message, Object... args) {
          for (LogTree tree : plantedTrees) {
            tree.error(message, args);
          }
        }

        /** Log a warning message. */
        @Override
        public void warn(String message, Object... args) {
          for (LogTree tree : plantedTrees) {
            tree.warn(message, args);
          }
        }

        /** Log an info message with optional format args. */
        @Override
        public void info(String message, Object... args) {
          for (LogTree tree : plantedTrees) {
            tree.info(message, args);
          }
        }

        /** Log a debug message with optional format args. */
        @Override
        public void debug(String message, Object... args) {
          for (LogTree tree : plantedTrees) {
            tree.debug(message, args);
          }
        }

        /** Logs the stack trace of the specified throwable. */
        @Override
        public void logThrowable(Throwable t) {
          for (LogTree tree : plantedTrees) {
            tree.logThrowable(t);
          }
        }

        // Every public entry point above forwards instead of calling logMessage, so this is
        // reached only if a LogTree method is added without a forwarding override here.
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
          throw new AssertionError("Missing override for log method.");
        }
      };

  /**
   * Duplicates are not checked, so a tree planted twice receives every message twice. Planting the
   * dispatcher into itself would loop forever, hence the rejection.
   */
  public static void plant(LogTree tree) {
    if (tree == null) {
      throw new NullPointerException("tree == null");
    }
    if (tree == broadcastTree) {
      throw new IllegalArgumentException("Cannot plant Timber into itself.");
    }
    synchronized (trees) {
      trees.add(tree);
      // Rebuilding the array while holding the lock keeps list and snapshot in step when two
      // threads plant at once.
      plantedTrees = trees.toArray(new LogTree[trees.size()]);
    }
  }
  public abstract static class LogTree {
    /**
     * Per-thread tag, consumed by the next log call on the same thread.
     */
    final ThreadLocal<String> tag = new ThreadLocal<>();
    public void error(String message, Object... args) {
      logMessage(Log.ERROR, null, message, args);
    }
    protected String formatMessage(String message, Object[] args) {
      return String.format(message, args);
    }
    public void warn(String message, Object... args) {
      logMessage(Log.WARN, null, message, args);
    }
    public void info(String message, Object... args) {
      logMessage(Log.INFO, null, message, args);
    }

    private String stackTraceOf(Throwable t) {
      StringWriter sw = new StringWriter(256);
      PrintWriter pw = new PrintWriter(sw, false);
      t.printStackTrace(pw);
      pw.flush();
      return sw.toString();
    }
    public void debug(String message, Object... args) {
      logMessage(Log.DEBUG, null, message, args);
    }
    /** Logs the stack trace of the specified throwable. */
    public void logThrowable(Throwable t) {
      logMessage(Log.ERROR, t, null, new Object[0]);
    }
    String popTag() {
      String tag = this.tag.get();
      if (tag != null) {
        this.tag.remove();
      }
      return tag;
    }
    /** Returns true if a log call for the specified tag and level should be logged. By default all
     * logs are loggable.*/
    protected boolean isLoggable(String tag, int priority) {
      return isLoggableLevel(priority);
    }
    @Deprecated protected boolean isLoggableLevel(int priority) {
      return true;
    }
    protected abstract void log(int priority, String tag, String message, Throwable t);
    /**
     * The tag is popped before the loggable check, so even a filtered call clears it. An empty
     * message counts as null. A null message with no throwable is dropped; with a throwable, its
     * stack trace becomes the message.
     */
    private void logMessage(int priority, Throwable t, String message, Object... args) {

    String tag = popTag();
      if (!isLoggable(tag, priority)) {
        return;
      }
      if (message != null && message.length() == 0) {
        message = null;
      }
      if (message == null) {
        if (t == null) {
          return; // Swallow message if it's null and there's no throwable.
        }
        message = stackTraceOf(t);
      } else {
        // Formats only when args are given, so "50%" logged without args passes through as is
        // instead of failing in String.format.
        if (args != null && args.length > 0) {
          message = formatMessage(message, args);
        }
        if (t != null) {
          message += "\n" + stackTraceOf(t);
        }
      }
      log(priority, tag, message, t);
    }
  }
}
