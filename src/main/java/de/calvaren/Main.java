/*
 * Parses a PRISM model and a boolean property, rejects inputs that fail the causal-determinism
 * conditions checked below, and builds one ModuleGraph per module. A GlobalExplorer then builds
 * the product state space, ordering labels by a priority derived from which modules depend on
 * which, starting at the single module whose variables the property reads. Closed end components
 * with no goal state that still leave some available label unused are progressed on the best such
 * label and re-analysed until none remain. Finally a linear program with one variable per explored
 * state yields the value printed for the initial state.
 */
package de.calvaren;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;
import org.tinylog.Logger;

import parser.EvaluateContext;
import parser.PrismParser;
import parser.Values;
import parser.ast.Declaration;
import parser.ast.DeclarationBool;
import parser.ast.DeclarationInt;
import parser.ast.DeclarationType;
import parser.ast.Expression;
import parser.ast.ModulesFile;
import parser.type.TypeBool;

import picocli.CommandLine;

import prism.PrismException;
import prism.PrismLangException;
import prism.UndefinedConstants;

/**
 * Picocli command whose call result becomes the process exit code through main: 1 for each
 * rejected model or property, 0 after the value is printed.
 */
@CommandLine.Command(name = "cd", mixinStandardHelpOptions = true)
public class Main implements Callable<Integer> {

    @CommandLine.Option(names = {"--model", "-m"}, required = true)
    private Path modelPath;

    /**
     * PRISM expression parsed later; it must have boolean type and read variables of exactly one
     * module.
     */
    @CommandLine.Option(names = "--property", required = true)
    private String property;

    /**
     * Values are split on commas here and joined back into a single PRISM constant switch string
     * in call.
     */
    @CommandLine.Option(names = {"--const", "-c"}, split = ",")
    private List<String> constants = new ArrayList<>();

    /**
     * When set, the per-state action conflict and participating-module checks are skipped
     * entirely; the property must still relate to only one module.
     */
    @CommandLine.Option(names = "--assume-cd")
    private boolean assumeCausallyDeterministic = false;

    @CommandLine.Option(names = "--render")
    private boolean render = false;

    public static void main(String[] args) {
        System.exit(new CommandLine(new Main()).execute(args));
    }

    @Override
    public Integer call() throws PrismException, IOException {
        PrismParser prismParser = new PrismParser();
        ModulesFile modulesFile;
        // try-with-resources closes the stream once parsing finishes; only the parsed ModulesFile
        // is kept.
        try (InputStream in = new BufferedInputStream(Files.newInputStream(modelPath))) {
            modulesFile = prismParser.parseModulesFile(in, null);
        }
        modulesFile.tidyUp();
        UndefinedConstants undefinedConstants = new UndefinedConstants(modulesFile, null);
        // Without --const the model must define every constant itself; otherwise the switch string
        // supplies the missing values.
        if (constants.isEmpty()) {
            undefinedConstants.checkAllDefined();
        } else {
            undefinedConstants.defineUsingConstSwitch(String.join(",", constants));
        }
        modulesFile.setSomeUndefinedConstants(undefinedConstants.getMFConstantValues());
        undefinedConstants.iterateModel();
        // The property text is turned into bytes with the platform default charset before parsing.
        Expression expression = prismParser.parseSingleExpression(new ByteArrayInputStream(property.getBytes()));
        // Identifiers are resolved to variables, constants and formulas first, then formulas and
        // labels are expanded into their bodies and known constant values substituted, so the
        // checks below see the fully expanded property.
        expression = expression.findAllVars(modulesFile.getAllVars(), modulesFile.getVarTypes());
        expression = expression.findAllConstants(modulesFile.getConstantList());
        expression = expression.findAllFormulas(modulesFile.getFormulaList());
        expression = expression.expandFormulas(modulesFile.getFormulaList());
        expression = expression.expandLabels(modulesFile.getLabelList());
        expression = expression.evaluatePartially(modulesFile.getConstantValues());
        expression = expression.expandConstants(modulesFile.getConstantList());
        expression.checkValid(modulesFile.getModelType());
        expression.typeCheck();
        expression.semanticCheck();

        // The property must be boolean because the goal predicate evaluates it with
        // evaluateBoolean on each global state.
        if (!(expression.getType() instanceof TypeBool)) {
            System.err.printf("Expression %s is not a positional formula, but of type %s%n", expression, expression.getType());
            return 1;
        }

        // Variables are later resolved through their owning module, so a global variable would
        // have no module to look up.
        if (modulesFile.getNumGlobals() > 0) {
            System.err.println("Global variables");
            return 1;
        }

        // A non-null result means the model lists its initial states explicitly; here each module
        // contributes exactly one initial state.
        if (modulesFile.getInitialStates() != null) {
            System.err.println("Multiple initial states");
            return 1;
        }

        Values constantValues = modulesFile.getConstantValues();

        int moduleCount = modulesFile.getNumModules();
        Map<String, String> variableToModuleName = new HashMap<>();
        Map<String, List<Object>> variableRanges = new HashMap<>();
        for (int i = 0; i < moduleCount; i++) {
            parser.ast.Module module = modulesFile.getModule(i);
            String moduleName = module.getName();
            for (Declaration declaration : module.getDeclarations()) {
                String variableName = declaration.getName();
                // A variable name declared twice, in the same or another module, fails with
                // IllegalStateException.
                Preconditions.checkState(!variableToModuleName.containsKey(variableName));
                variableToModuleName.put(variableName, moduleName);
                DeclarationType type = declaration.getDeclType();
                List<Object> range = new ArrayList<>();
                if (type instanceof DeclarationInt integer) {
                    // Bounds are evaluated with the constants just defined, and the range is
                    // inclusive: low 0, high 3 gives [0, 1, 2, 3], while low above high gives an
                    // empty list.
                    int low = integer.getLow().evaluateInt(constantValues);
                    int high = integer.getHigh().evaluateInt(constantValues);
                    for (int v = low; v <= high; v++) {
                        range.add(v);
                    }
                } else if (type instanceof DeclarationBool) {
                    range.add(Boolean.FALSE);
                    range.add(Boolean.TRUE);
                } else {
                    throw new IllegalArgumentException("Unsupported declaration type " + type.getClass().getSimpleName());
                }
                // Ranges are stored as immutable lists and passed to every ModuleGraph.build call.
                variableRanges.put(variableName, List.copyOf(range));
            }
        }

        List<ModuleGraph> moduleGraphs = new ArrayList<>();
        for (int i = 0; i < moduleCount; i++) {
            parser.ast.Module module = modulesFile.getModule(i);
            moduleGraphs.add(ModuleGraph.build(i, module, constantValues, variableRanges));
        }
        // Reverse index from variable name to owning graph, shared by the foreign-read checks, the
        // property evaluation and the explorer's variable lookup.
        Map<String, ModuleGraph> variableToModule = new HashMap<>();
        for (ModuleGraph module : moduleGraphs) {
            for (String variable : module.variables) {
                variableToModule.put(variable, module);
            }
        }

        if (!assumeCausallyDeterministic) {
            boolean error = false;
            for (ModuleGraph module : moduleGraphs) {
                String moduleName = module.module.getName();
                for (Map.Entry<ModuleGraph.ModuleState, Set<ModuleGraph.ModuleAction>> entry : module.transitions.entrySet()) {
                    ModuleGraph.ModuleState state = entry.getKey();
                    for (ModuleGraph.ModuleAction actionA : entry.getValue()) {
                        // An action that reads no foreign variable and whose distribution reports
                        // the current state as its only successor is ignored in the pairwise
                        // check, on either side of a pair.
                        if (actionA.foreignReads().isEmpty() && actionA.distribution().isOnlySuccessor(state)) {
                            continue;
                        }
                        for (ModuleGraph.ModuleAction actionB : entry.getValue()) {
                            if (actionA == actionB) {
                                continue;
                            }
                            if (actionB.foreignReads().isEmpty() && actionB.distribution().isOnlySuccessor(state)) {
                                continue;
                            }
                            // Only foreign variables read by both actions are compared. If all
                            // agree, or none are shared, both actions can be enabled in one
                            // context and are reported. Example: A reads {x=1}, B reads {x=1,
                            // y=0}: x agrees, so they conflict; if B read x=2 there is no
                            // conflict. Each unordered pair is visited in both orders.
                            Set<String> variables = new HashSet<>(actionA.foreignReads().keySet());
                            variables.retainAll(actionB.foreignReads().keySet());
                            boolean equal = true;
                            for (String variable : variables) {
                                if (!actionA.foreignReads().get(variable).equals(actionB.foreignReads().get(variable))) {
                                    equal = false;
                                    break;
                                }
                            }
                            if (equal) {
                                Map<String, Object> values = new HashMap<>();
                                for (String variable : variables) {
                                    values.put(variable, actionA.foreignReads().get(variable));
                                }
                                System.err.printf("Module %s, state %s, can take actions %s(%s) and %s(%s) in context %s%n",
                                        moduleName, state, actionA.label(), actionA, actionB.label(), actionB, values);
                                error = true;
                            }
                        }
                    }
                    // Each action contributes the set of its own module plus the owners of the
                    // foreign variables it reads. Every action in a state must produce the same
                    // set: one action reading another module's variable and one reading none give
                    // two sets and a violation.
                    Set<Set<ModuleGraph>> stateParticipating = new HashSet<>();
                    for (ModuleGraph.ModuleAction action : entry.getValue()) {
                        Set<ModuleGraph> involvedModules = new HashSet<>();
                        involvedModules.add(module);
                        for (String variable : action.foreignReads().keySet()) {
                            involvedModules.add(variableToModule.get(variable));
                        }
                        stateParticipating.add(Set.copyOf(involvedModules));
                    }
                    if (stateParticipating.size() > 1) {
                        Logger.error("CD violation: Module {}, state {} has loc sets: {}", moduleName, state, stateParticipating);
                        error = true;
                    } else {
                        Logger.trace("Module {}, state {} has loc sets: {}", moduleName, state, stateParticipating);
                    }
                }
            }
            if (error) {
                System.err.println("Model is not causally deterministic");
                return 1;
            }
        }

        // Maps each label to every module that has an action with that label in some state, so the
        // get calls below never miss for an action's label.
        Map<String, Set<ModuleGraph>> labelModules = new HashMap<>();
        for (ModuleGraph module : moduleGraphs) {
            for (Set<ModuleGraph.ModuleAction> actions : module.transitions.values()) {
                for (ModuleGraph.ModuleAction action : actions) {
                    labelModules.computeIfAbsent(action.label(), k -> new HashSet<>()).add(module);
                }
            }
        }
        // For each module state, the modules it can interact with: itself, the owners of variables
        // its actions read, and every module sharing one of its action labels.
        Map<ModuleGraph, Map<ModuleGraph.ModuleState, Set<ModuleGraph>>> dependencies = new HashMap<>();
        for (ModuleGraph module : moduleGraphs) {
            Map<ModuleGraph.ModuleState, Set<ModuleGraph>> stateDependencies = new HashMap<>();
            for (Map.Entry<ModuleGraph.ModuleState, Set<ModuleGraph.ModuleAction>> entry : module.transitions.entrySet()) {
                ModuleGraph.ModuleState state = entry.getKey();
                Set<ModuleGraph> involvedModules = new HashSet<>();
                involvedModules.add(module);
                for (ModuleGraph.ModuleAction action : entry.getValue()) {
                    for (String variable : action.foreignReads().keySet()) {
                        involvedModules.add(variableToModule.get(variable));
                    }
                    involvedModules.addAll(labelModules.get(action.label()));
                }
                stateDependencies.put(state, Set.copyOf(involvedModules));
            }
            dependencies.put(module, Map.copyOf(stateDependencies));
        }

        List<ModuleGraph> focusModules = new ArrayList<>();
        Set<String> focusVariables = Set.copyOf(expression.getAllVars());
        Logger.trace("Expression {} has variables {}", expression, focusVariables);
        for (ModuleGraph moduleGraph : moduleGraphs) {
            // The focus module is the one owning variables of the property; zero such modules
            // means the property reads no module variable.
            if (Sets.intersection(moduleGraph.variables, focusVariables).isEmpty()) {
                continue;
            }
            focusModules.add(moduleGraph);
        }

        if (focusModules.isEmpty()) {
            System.err.printf("Trivial property %s%n", expression);
            return 1;
        }

        if (focusModules.size() > 1) {
            Logger.error("CD violation: Expression {} relates to multiple modules {}", expression, focusModules.stream().map(Objects::toString).collect(Collectors.joining(", ")));
            System.err.println("Query is not casually deterministic");
            return 1;
        }

        ModuleGraph focusModule = focusModules.get(0);

        // Explore the label prioritisation such that unconstrained modules at the front should be taken into account as late as possible

        List<ModuleGraph> modulePriority = new ArrayList<>();
        {
            // The deque is used as a stack (add at the tail, pollLast), so the focus module gets
            // priority 0. Each dependency set is pushed in ascending order of label count then
            // name, so among one set the module with the most labels is taken first. A module is
            // pushed only the first time it is seen, so it appears in modulePriority once.
            Set<ModuleGraph> priorityExploration = new HashSet<>(Set.of(focusModule));
            Deque<ModuleGraph> priorityExplorationQueue = new ArrayDeque<>(priorityExploration);
            while (!priorityExplorationQueue.isEmpty()) {
                ModuleGraph module = priorityExplorationQueue.pollLast();
                modulePriority.add(module);
                for (Set<ModuleGraph> stateDependencies : dependencies.get(module).values()) {
                    for (ModuleGraph successor : stateDependencies.stream().sorted(Comparator.comparingInt((ModuleGraph m) -> m.labels.size()).thenComparing(m -> m.module.getName())).toList()) {
                        if (priorityExploration.add(successor)) {
                            priorityExplorationQueue.add(successor);
                        }
                    }
                }
            }
            // Modules that the focus module does not depend on come last, so that their labels have a priority too.
            moduleGraphs.stream().filter(m -> !priorityExploration.contains(m)).forEach(modulePriority::add);
        }

        Map<ModuleGraph, Integer> modulePriorityMap = new HashMap<>();
        // size() is read before each put, so modules are numbered 0, 1, 2… in priority order.
        modulePriority.forEach(m -> modulePriorityMap.put(m, modulePriorityMap.size()));
        Map<String, Integer> labelPriority = new HashMap<>();
        for (ModuleGraph moduleGraph : modulePriority) {
            List<String> moduleLabels = new ArrayList<>(moduleGraph.labels);
            // Within a module, labels are ordered by the highest priority index of any module
            // using them, then by name, and only the first sighting assigns a number. Example:
            // order [F, A, B], F has y used only by F (max 0) and x used by F and B (max 2), so
            // y=0 and x=1. Lower numbers win where the label comparator is used.
            moduleLabels.sort(Comparator.comparingInt((String l) -> labelModules.get(l).stream().map(modulePriorityMap::get).mapToInt(x -> x).max().orElseThrow()).thenComparing(Function.identity()));
            moduleLabels.forEach(l -> labelPriority.putIfAbsent(l, labelPriority.size()));
        }

        Logger.debug("Module priority: {}", modulePriority);
        Logger.debug("Label priority: {}", labelPriority.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).collect(Collectors.joining(",")));

        // The initial global state combines each module graph's own initial state.
        GlobalState initialState = new GlobalState(moduleGraphs.stream().collect(Collectors.toMap(Function.identity(), ModuleGraph::initialState)));

        // Analyse state space without resolving delayed actions and collect alternative branches for them

        Expression goalExpression = expression;
        Predicate<GlobalState> goalPredicate = s -> {
            try {
                return goalExpression.evaluateBoolean(new Evaluate(s, variableToModule));
            } catch (PrismLangException e) {
                throw new RuntimeException(e);
            }
        };
        // The variable lookup matches Evaluate: find the owning module, then read the value from
        // that module's part of the state.
        GlobalExplorer explorer = new GlobalExplorer(moduleGraphs, labelModules::get, (s, variable) -> s.moduleState(variableToModule.get(variable)).value(variable), goalPredicate, Comparator.comparing(labelPriority::get));
        explorer.explore(initialState);

        {
            EndComponentAnalyser<GlobalState, GlobalAction> analyser = new EndComponentAnalyser<>();
            Set<GlobalState> modifiedStates = new HashSet<>(Set.of(initialState));
            boolean any;
            do {
                // The first round analyses from the initial state; later rounds pass only the
                // states of components progressed in the round before, since the list is cleared
                // right after each analysis.
                List<EndComponent<GlobalState, GlobalAction>> components = analyser.findComponents(explorer::actions, modifiedStates);
                modifiedStates.clear();
                any = false;
                for (EndComponent<GlobalState, GlobalAction> component : components) {
                    if (component.states().stream().anyMatch(goalPredicate)) {
                        continue;
                    }
                    // Only closed components are progressed: every action of every state must keep
                    // all its support inside the component.
                    if (!component.states().stream().map(explorer::actions).flatMap(Collection::stream).map(GlobalAction::support).allMatch(component.states()::containsAll)) {
                        continue;
                    }
                    // Labels available somewhere in the component but used by none of its actions
                    // are the delayed ones; if every available label is already used, the
                    // component is left as is.
                    Map<String, List<GlobalState>> available = new HashMap<>();
                    Set<String> used = new HashSet<>();
                    for (GlobalState state : component.states()) {
                        for (String label : explorer.availableLabels(state)) {
                            available.computeIfAbsent(label, k -> new ArrayList<>()).add(state);
                        }
                        for (GlobalAction action : explorer.actions(state)) {
                            used.add(action.label());
                        }
                    }
                    available.keySet().removeAll(used);
                    if (available.isEmpty()) {
                        continue;
                    }
                    any = true;
                    for (GlobalState state : component.states()) {
                        // drop receives a predicate that is true for actions whose label is not
                        // among the delayed labels.
                        explorer.drop(state, a -> !available.containsKey(a.label()));
                    }
                    // The delayed label with the lowest priority number is chosen, and exploration
                    // resumes from the first state where it was recorded as available.
                    String bestLabel = available.keySet().stream().min(Comparator.comparing(labelPriority::get)).orElseThrow();
                    GlobalState state = available.get(bestLabel).iterator().next();
                    Logger.trace("Progressing delayed action {}", bestLabel);
                    boolean changed = explorer.explore(state);
                    modifiedStates.addAll(component.states());
                    // Only checked when assertions are enabled; explore is called regardless.
                    assert changed;
                }
            } while (any);
        }

        Set<GlobalState> goalStates = explorer.goal();

        Logger.info("Model has {} states", explorer.states().size());

        if (render) {
            // States are labelled "goal", or otherwise by each module's variable values sorted by
            // variable name and joined with commas.
            Render.display(explorer, Set.of(initialState), state -> {
                if (goalStates.contains(state)) {
                    return "goal";
                }
                List<String> labels = new ArrayList<>();
                for (ModuleGraph graph : moduleGraphs) {
                    state.moduleState(graph).values().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> labels.add(e.getValue().toString()));
                }
                return String.join(",", labels);
            });
        }

        Optimisation.Options options = new Optimisation.Options();
        options.sparse = true;
        options.validate = false;
        ExpressionsBasedModel model = new ExpressionsBasedModel(options);
        Map<GlobalState, Variable> stateVariables = new HashMap<>();
        // One variable per state, bounded to [0, 1] with objective coefficient 1, so minimisation
        // pushes every value as low as the constraints allow.
        explorer.states().forEach(s -> stateVariables.put(s, model.addVariable().weight(1L).lower(0L).upper(1L)));
        for (GlobalState goalState : goalStates) {
            // level fixes both bounds at 1, pinning goal states to value 1.
            stateVariables.get(goalState).level(1.0).setValue(1.0);
        }
        explorer.states().forEach(s -> {
            Variable stateVar = stateVariables.get(s);
            explorer.actions(s).forEach(action -> {
                // Per action the constraint −x_s + Σ p_t·x_t ≤ 0, i.e. x_s ≥ Σ p_t·x_t. Example:
                // an action reaching a goal state with 0.5 and a state t with 0.5 gives x_s ≥ 0.5
                // + 0.5·x_t.
                org.ojalgo.optimisation.Expression actionExpression = model.addExpression().set(stateVar, -1L).upper(0L);
                action.distribution().map().forEach((t, p) -> actionExpression.add(stateVariables.get(t), p));
            });
        });

        // The least solution of these inequalities, which minimising the sum finds, is the maximal
        // probability of reaching a goal state over the explored actions; states without actions
        // that are not goals drop to 0.
        Optimisation.Result result = model.minimise();

        Map<GlobalState, Double> stateValues = new HashMap<>();
        for (Map.Entry<GlobalState, Variable> entry : stateVariables.entrySet()) {
            // Solution values are read by each variable's index in the model.
            stateValues.put(entry.getKey(), result.doubleValue(model.indexOf(entry.getValue())));
        }
        // The value is printed with 16 decimal places.
        System.out.printf("Value in initial state: %.16f%n", stateValues.get(initialState));
        return 0;
    }

    /**
     * Evaluation context that lets PRISM expressions read variable values from a GlobalState.
     */
    private static class Evaluate extends EvaluateContext {
        private final GlobalState state;
        private final Map<String, ModuleGraph> variableToModule;

        public Evaluate(GlobalState state, Map<String, ModuleGraph> variableToModule) {
            this.state = state;
            this.variableToModule = variableToModule;
        }

        @Override
        public Object getVarValue(String name, int index) {
            // The index argument is ignored; the name alone selects the owning module and its
            // value in that module's state.
            return state.moduleState(variableToModule.get(name)).value(name);
        }
    }
}
