package de.calvaren;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.MultiGraph;
import org.graphstream.ui.swing_viewer.SwingViewer;
import org.graphstream.ui.view.Viewer;
import org.graphstream.ui.view.ViewerListener;
import org.graphstream.ui.view.ViewerPipe;

/**
 * Shows the explored states and actions in a window.
 */
public final class Render {

	private Render() {
	}

	/**
	 * Returns once the user has closed the window.
	 */
	public static void display(GlobalExplorer explorer, Set<GlobalState> initialStates, Function<GlobalState, String> labels) {
		Graph graph = new MultiGraph("cd");
		graph.setAttribute("ui.stylesheet", "node { size: 12px; text-alignment: under; } node.initial { fill-color: red; size: 18px; }"
				+ " edge { text-alignment: along; text-color: #555; }");
		Map<GlobalState, String> ids = new HashMap<>();
		for (GlobalState state : explorer.states()) {
			Node node = graph.addNode(String.valueOf(ids.size()));
			ids.put(state, node.getId());
			node.setAttribute("ui.label", labels.apply(state));
			if (initialStates.contains(state)) {
				node.setAttribute("ui.class", "initial");
			}
		}
		for (GlobalState state : explorer.states()) {
			for (GlobalAction action : explorer.actions(state)) {
				action.distribution().map().forEach((successor, probability) ->
						graph.addEdge(String.valueOf(graph.getEdgeCount()), ids.get(state), ids.get(successor), true)
								.setAttribute("ui.label", action.label() + ": " + probability));
			}
		}

		// The window opens only once the viewer closes without exiting the program and the pipe listens, so that
		// no early close is missed.
		Viewer viewer = new SwingViewer(graph, Viewer.ThreadingModel.GRAPH_IN_ANOTHER_THREAD);
		viewer.setCloseFramePolicy(Viewer.CloseFramePolicy.CLOSE_VIEWER);
		ViewerPipe pipe = viewer.newViewerPipe();
		boolean[] open = {true};
		pipe.addViewerListener(new ViewerListener() {
			@Override
			public void viewClosed(String id) {
				open[0] = false;
			}

			@Override
			public void buttonPushed(String id) {
			}

			@Override
			public void buttonReleased(String id) {
			}

			@Override
			public void mouseOver(String id) {
			}

			@Override
			public void mouseLeft(String id) {
			}
		});
		viewer.enableAutoLayout();
		try {
			// The frame shows before it listens for closing, so it opens on the event thread, where a close waits for it.
			SwingUtilities.invokeAndWait(() -> viewer.addDefaultView(true));
			while (open[0]) {
				pipe.blockingPump();
			}
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
