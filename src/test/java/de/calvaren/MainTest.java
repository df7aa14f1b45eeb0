/*
 * Drives the command-line program in-process through picocli and checks its exit code, standard
 * output and standard error: computed values for sample models, refusals of models and properties
 * with their messages, the wait for the render window to close, and the options listed by the help
 * text. Every test builds its arguments by hand and reads only the captured text.
 */
package de.calvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

/**
 * One test a job of shared/JOBS.md, run as the program runs them.
 */
class MainTest {

	/**
	 * Resolved against the working directory, unlike the test models, which model() finds under
	 * src/test/resources.
	 */
	private static final String DICE = "examples/dice.prism";

	private record Run(int code, String out, String err) {
	}

	/**
	 * System.out and System.err are global, so they are swapped for buffers only while the command
	 * runs and are restored in finally even if it throws; later tests and JUnit's own output then
	 * see the real streams again.
	 */
	private static Run run(String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			// execute returns the exit code rather than ending the JVM, so a failing run can still
			// be checked here.
			int code = new CommandLine(new Main()).execute(args);
			return new Run(code, outBytes.toString(), errBytes.toString());
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	private static String model(String name) {
		return "src/test/resources/" + name + ".prism";
	}

	@Test
	void valueProgressesTheDelayedRoll() {
		Run run = run("-m", DICE, "--property", "\"won\"", "-c", "target=2");
		assertEquals(0, run.code(), run.err());
		assertTrue(run.out().contains("Value in initial state: 0.2500000000000000"), run.out());
	}

	@Test
	void selfLoopThatReachesTheGoalEachRound() {
		Run run = run("-m", model("retry"), "--property", "x = 1");
		assertTrue(run.out().contains("Value in initial state: 0.5000000000000000"), run.out());
	}

	@Test
	void undefinedConstantNeedsConst() {
		// Without -c the constant target is left undefined, and the run must fail with a message
		// naming it.
		Run run = run("-m", DICE, "--property", "won");
		assertNotEquals(0, run.code());
		assertTrue(run.err().contains("target"), run.err());
		assertTrue(run.out().isEmpty());
	}

	@Test
	void modelThatIsNotCausallyDeterministic() {
		Run run = run("-m", model("not-cd"), "--property", "x = 1");
		assertEquals(1, run.code());
		// The state appears as ModuleState prints it: the variables sorted by name, inside
		// brackets.
		assertTrue(run.err().contains("Module m, state [x=0], can take actions a("), run.err());
		assertTrue(run.err().contains("Model is not causally deterministic"), run.err());

		run = run("-m", model("mixed-dependencies"), "--property", "x = 1");
		assertEquals(1, run.code());
		assertTrue(run.err().contains("Model is not causally deterministic"), run.err());

		// With --assume-cd the same model is no longer refused and gives a value.
		run = run("-m", model("not-cd"), "--property", "x = 1", "--assume-cd");
		assertEquals(0, run.code(), run.err());
		assertTrue(run.out().contains("Value in initial state: 1.0"), run.out());
	}

	@Test
	void propertiesThatAreRefused() {
		Run run = run("-m", DICE, "-c", "target=2", "--property", "bet + 1");
		assertEquals(1, run.code());
		assertTrue(run.err().contains("Expression bet + 1 is not a positional formula, but of type int"), run.err());

		run = run("-m", DICE, "-c", "target=2", "--property", "target = 2");
		assertEquals(1, run.code());
		assertTrue(run.err().contains("Trivial property"), run.err());

		run = run("-m", DICE, "-c", "target=2", "--property", "won & rolled");
		assertEquals(1, run.code());
		assertTrue(run.err().contains("Query is not casually deterministic"), run.err());

		// Any nonzero code passes here, unlike the refusals above, which must exit with 1; only
		// the quoted name is looked for in the message.
		run = run("-m", DICE, "-c", "target=2", "--property", "lost");
		assertNotEquals(0, run.code());
		assertTrue(run.err().contains("\"lost\""), run.err());

		run = run("-m", DICE, "-c", "target=2", "--property", "won &");
		assertNotEquals(0, run.code());
		assertTrue(run.err().contains("Syntax error"), run.err());
	}

	@Test
	void modelRestrictions() {
		Run run = run("-m", model("global"), "--property", "x = 1");
		assertEquals(1, run.code());
		assertTrue(run.err().contains("Global variables"), run.err());

		run = run("-m", model("init"), "--property", "x = 1");
		assertEquals(1, run.code());
		assertTrue(run.err().contains("Multiple initial states"), run.err());
	}

	@Test
	void renderWaitsUntilTheWindowIsClosed() throws Exception {
		// Skipped without a display, except in CI, which runs the tests under Xvfb.
		assumeFalse(GraphicsEnvironment.isHeadless() && System.getenv("CI") == null, "no display");
		CompletableFuture<Run> result = CompletableFuture.supplyAsync(
				() -> run("-m", DICE, "-c", "target=2", "--property", "\"won\"", "--render"));
		Optional<Frame> frame = Optional.empty();
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, for any frame that is
		// showing, while the run goes on in a common-pool thread.
		for (int i = 0; i < 300 && frame.isEmpty(); i++) {
			Thread.sleep(100);
			frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst();
		}
		assertTrue(frame.isPresent(), "no window");
		// The run must still be waiting, since display returns only once the window is closed.
		assertFalse(result.isDone());
		// Closed through the event queue, as a user closes it.
		frame.get().getToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame.get(), WindowEvent.WINDOW_CLOSING));
		// The time limit turns a window close that is never noticed into a failure rather than a
		// hung build.
		Run run = result.get(30, TimeUnit.SECONDS);
		assertTrue(run.out().contains("Value in initial state: 0.2500000000000000"), run.out());
	}

	@Test
	void help() {
		Run run = run("--help");
		assertEquals(0, run.code());
		// Each long option must appear in the usage text that picocli prints for --help.
		for (String option : new String[]{"--model", "--property", "--const", "--assume-cd", "--render"}) {
			assertTrue(run.out().contains(option), run.out());
		}
	}

}
