/*
 * Wraps a child expression and measures, in wall-clock milliseconds, the time spent creating and
 * iterating its result. Each createResult makes a TimingResult, which creates a Timer named with
 * this expression's label, registers it with the query context through addTimer, and times both
 * the child's createResult and every getNext call, adding each interval to totalTime. startOnVar
 * and stopOnVar act only for -1 or a variable number listed in varNums.
 */
package minetra.engine;

public class TimedExpr extends Expression {
	public TimedExpr(SourceInfo info, String label, int[] varnums, Expression child) {
		super(info);
		this.varNums = varnums;
		this.child = child;
		this.label = label;
	}

	@Override
	public ResultSequence createResult(QueryContext c, boolean newCopiesNeeded) {
		return new TimingResult(c, newCopiesNeeded);
	}

	@Override
	public SequenceType getType() {
		return child.getType();
	}

	private final Expression child;
	private final int[] varNums;
	private final String label;
	
	private static String getLabel(TimedExpr expr) {
		return expr.label;
	}

	private static Expression getChild(TimedExpr expr) {
		return expr.child;
	}
	
	private static int[] getVarNums(TimedExpr expr) {
		return expr.varNums;
	}
	
	public class Timer {
		public String timerLabel;
		/**
		 * Sums all start and stop intervals; getTime and toString report this total.
		 */
		public long totalTime;
		public long startTime;	
		
		public Timer() {
			timerLabel = TimedExpr.getLabel(TimedExpr.this);
		}
		
		public void start() {
			// Each start overwrites startTime, so a stop measures from the most recent start.
			startTime = System.currentTimeMillis();
		}
		
		public void stop() {
			totalTime += System.currentTimeMillis() - startTime;
		}
		
		/**
		 * -1 stops unconditionally; any other number stops only if it is in varNums.
		 */
		public void stopOnVar(int varnum) {
			if (varnum == -1) {
				stop();
				return;
			}
			for (int var : TimedExpr.getVarNums(TimedExpr.this)) {
				if (var == varnum) {
					stop();
					return;
				}
			}
		}
		
		public void startOnVar(int varnum) {
			if (varnum == -1) {
				start();
				return;
			}
			for (int var : TimedExpr.getVarNums(TimedExpr.this)) {
				if (var == varnum) {
					start();
					return;
				}
			}
		}		
		
		public long getTime() {
			return totalTime;
		}
		
		@Override
		public String toString() {
			return timerLabel + ": " + totalTime + " ms";
		}
	}

	private class TimingResult extends ResultSequence {
		private final Timer timer;
		private final ResultSequence inner;
		
		public TimingResult(QueryContext c, boolean newCopiesNeeded) {
			super(TimedExpr.this.info, c);
			timer = new Timer();
			// The timer is registered before timing begins, so the context holds it from the
			// moment the result is created.
			c.addTimer(label, timer);
			timer.start();
			inner = TimedExpr.getChild(TimedExpr.this).createResult(c, newCopiesNeeded);
			timer.stop();
		}

		@Override
		public XQueryValue getNext() {
			// Every pull is timed, including the final one that returns null.
			timer.start();
			XQueryValue val = inner.getNext();
			timer.stop();
			return val;
		}

		@Override
		public int getProperties() {
			return inner.getProperties();
		}
	}	
}
