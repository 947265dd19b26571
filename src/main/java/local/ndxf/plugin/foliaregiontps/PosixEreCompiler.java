/*
 * Compiles a bounded POSIX extended regular expression into a Thompson NFA and searches strings
 * with it without backtracking. The recursive-descent Parser turns the text into a tree of Node
 * records. compileNode then walks that tree and wires State objects together through Fragment
 * values, whose pending outputs are patched once the following piece is known, ending at one MATCH
 * state. Program.findFirst simulates the NFA one code point at a time over two arrays held in a
 * Workspace, keeping for each active state the earliest record position its thread began at, so it
 * reports the leftmost start and the last end reached for that start. Closure steps, input steps
 * and class-member tests all draw on the caller's WorkBudget, and running out yields a truncated
 * result instead of a match.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * 将有界的 POSIX ERE 子集直接编译为纯 Java NFA。
 *
 * <p>元字符为 {@code . [ ] ( ) * + ? | ^ $ { }}，反斜杠只能转义这些元字符及反斜杠本身；方括号表达式内
 * 还可转义 {@code -}。其余反斜杠转义以及反向引用会拒绝。量词 {@code *}、{@code +}、{@code ?} 与上界
 * {@value #MAX_INTERVAL_BOUND} 的 {@code {m,n}} 都展开为 NFA 状态。方括号表达式除普通代码点和范围外还支持
 * {@code [:name:]}，即 {@code alnum}、{@code alpha}、{@code blank}、{@code cntrl}、{@code digit}、
 * {@code graph}、{@code lower}、{@code print}、{@code punct}、{@code space}、{@code upper}、
 * {@code xdigit}，按 POSIX C locale 的 ASCII 语义匹配；未知名称以及 {@code [.x.]}、{@code [=x=]} 会拒绝。
 * 表达式最多 {@value #MAX_EXPRESSION_LENGTH} 个 UTF-16 字符，NFA 最多 {@value #MAX_NFA_STATES} 个状态。
 * 匹配工作量由调用方的 {@link PosixErePattern.WorkBudget} 限制，预算耗尽后搜索返回 {@code truncated}。
 */
final class PosixEreCompiler {
    /**
     * Counted in UTF-16 chars and checked in compile before parsing starts; it also scales
     * MAX_NFA_STATES.
     */
    private static final int MAX_EXPRESSION_LENGTH = 512;
    /**
     * Each number in {m,n} is capped here, and every repetition copies its element, so a{255}
     * alone already builds 256 states: one seed epsilon plus 255 predicates.
     */
    private static final int MAX_INTERVAL_BOUND = 255;
    /**
     * Caps parenthesis depth in parseGroup, which also bounds recursion depth in both the parser
     * and compileNode.
     */
    private static final int MAX_GROUP_NESTING = 64;
    /**
     * 512 * 8 = 4096 states; newState throws once the list holds this many.
     */
    private static final int MAX_NFA_STATES = MAX_EXPRESSION_LENGTH * 8;
    /**
     * Marker stored as RepeatNode.maximum for '*', '+' and {m,}; every real bound is zero or more,
     * so -1 cannot collide with one.
     */
    private static final int UNBOUNDED = -1;

    /**
     * Baked into each literal and class predicate at compile time; Program sees case folding only
     * through those predicates.
     */
    private final boolean ignoreCase;
    /**
     * Every state in creation order; a state's position here equals its id, which Program uses to
     * index the Workspace arrays.
     */
    private final List<State> states = new ArrayList<>();

    private PosixEreCompiler(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * 解析并编译表达式；语法错误或超出长度、状态数限制时抛出 {@link IllegalArgumentException}。
     */
    static Program compile(String expression, boolean ignoreCase) {
        if (expression == null) {
            throw new IllegalArgumentException("POSIX ERE must not be null.");
        }
        if (expression.length() > MAX_EXPRESSION_LENGTH) {
            throw new IllegalArgumentException(
                    "POSIX ERE is too long; the maximum length is " + MAX_EXPRESSION_LENGTH + " characters.");
        }
        // Parsing finishes before any state is built, so syntax errors are reported ahead of NFA
        // size errors.
        Node root = new Parser(expression).parse();
        PosixEreCompiler compiler = new PosixEreCompiler(ignoreCase);
        Fragment fragment = compiler.compileNode(root);
        // The accepting state is created last and receives every dangling exit of the root
        // fragment; it has no outgoing edge of its own.
        State match = compiler.newState(StateType.MATCH, null);
        compiler.patch(fragment.pendingOutputs(), match);
        return new Program(compiler.states.toArray(State[]::new), fragment.start(), match);
    }

    /**
     * Each node becomes a fragment whose start is its entry state and whose pending outputs are
     * exit edges still left null for the caller to patch.
     */
    private Fragment compileNode(Node node) {
        if (node instanceof EmptyNode) {
            return emptyFragment();
        }
        if (node instanceof LiteralNode literal) {
            return predicateFragment(new LiteralPredicate(literal.codePoint(), ignoreCase));
        }
        if (node instanceof WildcardNode) {
            return predicateFragment(new WildcardPredicate());
        }
        if (node instanceof CharacterClassNode characterClass) {
            return predicateFragment(
                    new CharacterClassPredicate(characterClass.members(), characterClass.negated(), ignoreCase));
        }
        if (node instanceof StartAnchorNode) {
            return unaryFragment(StateType.START_ANCHOR, null);
        }
        if (node instanceof EndAnchorNode) {
            return unaryFragment(StateType.END_ANCHOR, null);
        }
        // Groups capture nothing, since they only set precedence during parsing, so they compile
        // straight to their contents.
        if (node instanceof GroupNode group) {
            return compileNode(group.contents());
        }
        if (node instanceof ConcatenationNode concatenation) {
            return compileConcatenation(concatenation.elements());
        }
        if (node instanceof AlternationNode alternation) {
            return compileAlternation(alternation.branches());
        }
        if (node instanceof RepeatNode repeat) {
            return compileRepeat(repeat);
        }
        throw new IllegalStateException("Unsupported POSIX ERE syntax node.");
    }

    private Fragment compileConcatenation(List<Node> elements) {
        // The parser builds a ConcatenationNode only when it has at least two elements, so
        // getFirst always finds one.
        Fragment compiled = compileNode(elements.getFirst());
        for (int index = 1; index < elements.size(); index++) {
            compiled = concatenate(compiled, compileNode(elements.get(index)));
        }
        return compiled;
    }

    private Fragment compileAlternation(List<Node> branches) {
        Fragment firstBranch = compileNode(branches.getFirst());
        State start = firstBranch.start();
        List<PendingOutput> pendingOutputs = new ArrayList<>(firstBranch.pendingOutputs());
        for (int index = 1; index < branches.size(); index++) {
            Fragment nextBranch = compileNode(branches.get(index));
            // For (a|b|c) the first pass makes split S1 with next=a and alternate=b, the second
            // makes S2 with next=S1 and alternate=c, and S2 becomes the start. All three branches'
            // exits join one list, so whatever follows is reachable from any branch.
            State split = newState(StateType.SPLIT, null);
            split.next = start;
            split.alternate = nextBranch.start();
            start = split;
            pendingOutputs.addAll(nextBranch.pendingOutputs());
        }
        return new Fragment(start, List.copyOf(pendingOutputs));
    }

    /**
     * Expands counts by copying: x{2,4} becomes ε x x x? x?, and x+ becomes ε x x*. Each copy
     * calls compileNode again, so copies share no states and each adds its own to the state cap.
     */
    private Fragment compileRepeat(RepeatNode repeat) {
        Fragment compiled = emptyFragment();
        for (int count = 0; count < repeat.minimum(); count++) {
            compiled = concatenate(compiled, compileNode(repeat.element()));
        }
        // Only one looping copy follows the mandatory ones, so a{0,} and a* build the same shape.
        if (repeat.maximum() == UNBOUNDED) {
            return concatenate(compiled, zeroOrMore(compileNode(repeat.element())));
        }
        for (int count = repeat.minimum(); count < repeat.maximum(); count++) {
            compiled = concatenate(compiled, optional(compileNode(repeat.element())));
        }
        return compiled;
    }

    /**
     * Left's exits now point at right's entry and the result exposes only right's exits; left's
     * pending list must not be patched again after this.
     */
    private Fragment concatenate(Fragment left, Fragment right) {
        patch(left.pendingOutputs(), right.start());
        return new Fragment(left.start(), right.pendingOutputs());
    }

    /**
     * The contents' exits loop back to the split, whose alternate is the sole exit. If the
     * contents can match empty, this forms an ε cycle, which addState stops by skipping states
     * already reached with the same start.
     */
    private Fragment zeroOrMore(Fragment contents) {
        State split = newState(StateType.SPLIT, null);
        split.next = contents.start();
        patch(contents.pendingOutputs(), split);
        return new Fragment(split, List.of(new PendingOutput(split, true)));
    }

    /**
     * The split either enters the contents or skips them through its alternate, so both the
     * contents' exits and that alternate are left open.
     */
    private Fragment optional(Fragment contents) {
        State split = newState(StateType.SPLIT, null);
        split.next = contents.start();
        List<PendingOutput> pendingOutputs = combine(contents.pendingOutputs(), List.of(new PendingOutput(split, true)));
        return new Fragment(split, pendingOutputs);
    }

    /**
     * Serves as the whole program for an empty expression and as the seed of every repeat, so {0}
     * or {0,0} compiles to this lone state and matches the empty string.
     */
    private Fragment emptyFragment() {
        return unaryFragment(StateType.EPSILON, null);
    }

    private Fragment predicateFragment(CharacterPredicate predicate) {
        return unaryFragment(StateType.PREDICATE, predicate);
    }

    /**
     * One-state fragment whose next edge is its only exit.
     */
    private Fragment unaryFragment(StateType stateType, CharacterPredicate predicate) {
        State state = newState(stateType, predicate);
        return new Fragment(state, List.of(new PendingOutput(state, false)));
    }

    /**
     * Every state is created here, so the cap covers repeated copies too; (a{255}){255} fails here
     * with the same exception type as a syntax error.
     */
    private State newState(StateType stateType, CharacterPredicate predicate) {
        if (states.size() >= MAX_NFA_STATES) {
            throw new IllegalArgumentException(
                    "POSIX ERE is too complex; the maximum NFA size is " + MAX_NFA_STATES + " states.");
        }
        State state = new State(states.size(), stateType, predicate);
        states.add(state);
        return state;
    }

    /**
     * Writes target into either the alternate or the next field of each listed state, as the
     * output's flag selects.
     */
    private void patch(List<PendingOutput> pendingOutputs, State target) {
        for (PendingOutput pendingOutput : pendingOutputs) {
            if (pendingOutput.alternate()) {
                pendingOutput.state().alternate = target;
            } else {
                pendingOutput.state().next = target;
            }
        }
    }

    /**
     * Immutable concatenation of two exit lists, first list first.
     */
    private static List<PendingOutput> combine(List<PendingOutput> first, List<PendingOutput> second) {
        List<PendingOutput> combined = new ArrayList<>(first.size() + second.size());
        combined.addAll(first);
        combined.addAll(second);
        return List.copyOf(combined);
    }

    /** 以 Thompson NFA 运行的编译后程序；双线程集模拟避免回溯带来的指数级递归。 */
    static final class Program {
        private final State[] states;
        private final State start;
        private final State match;

        private Program(State[] states, State start, State match) {
            this.states = states;
            this.start = start;
            this.match = match;
        }

        /**
         * Workspace arrays are indexed by state id and sized by this program's state count, so a
         * workspace fits only the program that created it.
         */
        Workspace newWorkspace() {
            return new Workspace(states.length);
        }

        /** 从原始记录的 {@code searchStart} 开始最左匹配，不回溯已尝试过的起点。 */
        SearchResult findFirst(String record, int searchStart, PosixErePattern.WorkBudget workBudget) {
            // Allocates a fresh Workspace on every call; the overloads below let hot callers reuse
            // one.
            return findFirst(record, searchStart, workBudget, newWorkspace());
        }

        /** 复用工作集执行搜索；调用方须保证一个工作区不会并发使用。 */
        SearchResult findFirst(
                String record,
                int searchStart,
                PosixErePattern.WorkBudget workBudget,
                Workspace workspace) {
            // Zero-length matches are accepted by default.
            return findFirst(record, searchStart, workBudget, workspace, false);
        }

        /**
         * 复用工作集执行搜索。{@code requireNonEmptyMatch} 为真时丢弃尚未消费代码点的零长度接受，后续紧邻的
         * 非空路径保持同一最左起点并覆盖结束位置。
         */
        SearchResult findFirst(
                String record,
                int searchStart,
                PosixErePattern.WorkBudget workBudget,
                Workspace workspace,
                boolean requireNonEmptyMatch) {
            Objects.requireNonNull(record, "record");
            Objects.requireNonNull(workBudget, "workBudget");
            Objects.requireNonNull(workspace, "workspace");
            // searchStart equal to the length is allowed: the loop seeds once there and can still
            // accept an empty match before it stops.
            if (searchStart < 0 || searchStart > record.length()) {
                throw new IllegalArgumentException("Search start is outside the record.");
            }
            // Clears threads left by the previous search when a workspace is reused.
            workspace.reset();
            // -1 means no accepted match has been seen yet.
            int candidateStart = -1;
            int candidateEnd = -1;
            int currentIndex = searchStart;
            while (true) {
                // Seeds a new thread at every position, whose start is that position. States
                // already held by an earlier-starting thread keep it, because addState ignores
                // later starts, so all start positions are tried in one pass without rescanning.
                if (!addState(workspace.current, start, currentIndex, currentIndex, record.length(), workBudget, workspace.closureStack)) {
                    return SearchResult.truncatedResult();
                }
                // The match slot holds the earliest start of any path that accepts exactly at
                // currentIndex.
                int acceptedStart = workspace.current[match.id];
                // With requireNonEmptyMatch, an accepted start equal to currentIndex consumed
                // nothing and is ignored. For "a*" on "bab" from 0, the empty hits at 0 and 1 are
                // dropped, 'a' gives start 1 end 2, and the empty hit at 3 is dropped, so the
                // result is (1,2).
                if (acceptedStart >= 0
                        && !(requireNonEmptyMatch && acceptedStart >= currentIndex)) {
                    // A smaller start replaces the candidate; an equal start only moves the end
                    // forward. For "a|ab" on "ab" the candidate is (0,1) after 'a' and becomes
                    // (0,2) after 'b'.
                    if (candidateStart < 0 || acceptedStart < candidateStart) {
                        candidateStart = acceptedStart;
                        candidateEnd = currentIndex;
                    } else if (acceptedStart == candidateStart) {
                        candidateEnd = currentIndex;
                    }
                }
                // Acceptance at the final position was checked above; stepping further would read
                // past the record.
                if (currentIndex == record.length()) {
                    break;
                }
                // Once a candidate exists, if no predicate thread with a start at or before it is
                // alive, nothing later can give an earlier start or extend this one, so the
                // remaining positions are never scanned.
                if (candidateStart >= 0) {
                    OpenPathResult openPathResult = hasOpenPathAtOrBefore(workspace.current, candidateStart, workBudget);
                    if (openPathResult.truncated()) {
                        return SearchResult.truncatedResult();
                    }
                    if (!openPathResult.open()) {
                        return SearchResult.found(candidateStart, candidateEnd);
                    }
                }
                // Advances by a whole code point, so a surrogate pair is one input symbol and
                // recordIndex stays on code point boundaries.
                int codePoint = record.codePointAt(currentIndex);
                currentIndex += Character.charCount(codePoint);
                // Only next is cleared; current still holds the threads being stepped until the
                // swap.
                workspace.clearNext();
                // A flat charge of one unit per state for each input step, however few states are
                // active.
                if (!workBudget.consume(states.length)) {
                    return SearchResult.truncatedResult();
                }
                // Scans in id order; only PREDICATE states consume input, since split, epsilon,
                // anchor and match states were already expanded by the closure.
                for (int stateIndex = 0; stateIndex < states.length; stateIndex++) {
                    int sourceStart = workspace.current[stateIndex];
                    if (sourceStart < 0) {
                        continue;
                    }
                    State state = states[stateIndex];
                    if (state.type != StateType.PREDICATE) {
                        continue;
                    }
                    // Class predicates can spend the budget and return false when it runs out, so
                    // the check below separates a real mismatch from a cut-short test.
                    boolean matches = state.predicate.matches(codePoint, workBudget);
                    if (workBudget.isExhausted()) {
                        return SearchResult.truncatedResult();
                    }
                    // The successor's closure is taken at the new index and keeps the thread's
                    // original start.
                    if (matches
                            && !addState(workspace.next, state.next, currentIndex, sourceStart, record.length(), workBudget, workspace.closureStack)) {
                        return SearchResult.truncatedResult();
                    }
                }
                // The arrays trade places; the old current array becomes next and is cleared at
                // the start of the following step.
                workspace.swap();
            }
            // Reached only after the final position has been processed.
            return candidateStart < 0
                    ? SearchResult.notFound()
                    : SearchResult.found(candidateStart, candidateEnd);
        }

        /**
         * Charges one unit per state, then reports open when any PREDICATE state is active with a
         * start at or before sourceStart. Other state types are ignored because they cannot
         * advance without input.
         */
        private OpenPathResult hasOpenPathAtOrBefore(
                int[] activeStarts,
                int sourceStart,
                PosixErePattern.WorkBudget workBudget) {
            if (!workBudget.consume(states.length)) {
                return OpenPathResult.truncatedResult();
            }
            for (int stateIndex = 0; stateIndex < states.length; stateIndex++) {
                if (activeStarts[stateIndex] >= 0
                        && activeStarts[stateIndex] <= sourceStart
                        && states[stateIndex].type == StateType.PREDICATE) {
                    return OpenPathResult.openResult();
                }
            }
            return OpenPathResult.closedResult();
        }

        /**
         * 计算 ε 闭包；每个状态只保留最小来源起点。复用工作区的 {@link ClosureStack}，热路径不再分配状态栈。
         */
        private boolean addState(int[] activeStarts, State initialState, int recordIndex, int sourceStart,
                                 int recordLength, PosixErePattern.WorkBudget workBudget,
                                 ClosureStack closureStack) {
            // A missing successor adds nothing.
            if (initialState == null) {
                return true;
            }
            // Each call expands a single seed from an empty stack, and every entry pushed during
            // it carries that seed's start.
            closureStack.clear();
            closureStack.push(initialState.id, sourceStart);
            while (!closureStack.isEmpty()) {
                // High 32 bits are the state id, low 32 bits the start, matching
                // ClosureStack.push.
                long entry = closureStack.pop();
                int stateId = (int) (entry >>> 32);
                int entryStart = (int) entry;
                State state = states[stateId];
                // One unit per popped entry, including entries that are skipped just below.
                if (!workBudget.consume()) {
                    return false;
                }
                // Anchors are tested before the state is recorded, so a failing anchor leaves no
                // trace and cuts its path. '^' compares against record index 0, not searchStart,
                // so a search that begins later never passes it.
                if (state.type == StateType.START_ANCHOR && recordIndex != 0) {
                    continue;
                }
                if (state.type == StateType.END_ANCHOR && recordIndex != recordLength) {
                    continue;
                }
                // A state already reached with an equal or earlier start is not visited again.
                // This ends ε cycles such as (a*)* and keeps the smallest start per state; a later
                // call with a strictly earlier start overwrites the entry and spreads again.
                int existingStart = activeStarts[stateId];
                if (existingStart >= 0 && existingStart <= entryStart) {
                    continue;
                }
                activeStarts[stateId] = entryStart;
                switch (state.type) {
                    // Anchors that passed the position test behave like plain ε states from here
                    // on.
                    case EPSILON, START_ANCHOR, END_ANCHOR -> {
                        if (state.next != null) {
                            closureStack.push(state.next.id, entryStart);
                        }
                    }
                    // Both edges get the same start, so the order in which they are popped changes
                    // only the work done, not which states end up active.
                    case SPLIT -> {
                        if (state.next != null) {
                            closureStack.push(state.next.id, entryStart);
                        }
                        if (state.alternate != null) {
                            closureStack.push(state.alternate.id, entryStart);
                        }
                    }
                    // A predicate waits for the next input step and MATCH has no edges, so
                    // recording their start is all that is needed.
                    case PREDICATE, MATCH -> {
                    }
                }
            }
            return true;
        }
    }

    /** 单条记录搜索复用的双缓冲线程集状态。 */
    static final class Workspace {
        /**
         * Per state id, the earliest start of a live thread at the current position; -1 means
         * inactive.
         */
        private int[] current;
        /**
         * Filled during an input step with the threads for the following position, in the same
         * format as current.
         */
        private int[] next;
        /**
         * Shared by every addState call in a search, so closures allocate no new stacks.
         */
        private final ClosureStack closureStack;

        private Workspace(int stateCount) {
            this.current = new int[stateCount];
            this.next = new int[stateCount];
            this.closureStack = new ClosureStack(stateCount);
        }

        /**
         * Must run at the start of each search, since both arrays still hold the previous search's
         * threads.
         */
        private void reset() {
            Arrays.fill(current, -1);
            Arrays.fill(next, -1);
            closureStack.clear();
        }

        private void clearNext() {
            Arrays.fill(next, -1);
        }

        /**
         * Swaps references instead of copying the arrays.
         */
        private void swap() {
            int[] previousCurrent = current;
            current = next;
            next = previousCurrent;
        }
    }

    /** ε 闭包遍历用的可增长栈；每个条目高 32 位为状态编号，低 32 位为来源起点。 */
    private static final class ClosureStack {
        private long[] entries;
        private int size;

        private ClosureStack(int stateCount) {
            // Starts at the state count, with a floor of 8, and grows on demand because a state
            // can be pushed more than once before it is popped.
            this.entries = new long[Math.max(8, stateCount)];
        }

        private void clear() {
            size = 0;
        }

        private void push(int stateId, int sourceStart) {
            if (size == entries.length) {
                // Doubles capacity when full; entries are kept between searches, so growth happens
                // only once per workspace.
                entries = Arrays.copyOf(entries, entries.length * 2);
            }
            // The mask stops a negative int from sign-extending over the id bits; state 3 with
            // start 5 packs to (3 << 32) | 5.
            entries[size++] = ((long) stateId << 32) | (sourceStart & 0xffff_ffffL);
        }

        private boolean isEmpty() {
            return size == 0;
        }

        private long pop() {
            // Callers test isEmpty first; popping an empty stack would index -1.
            return entries[--size];
        }
    }

    /**
     * UTF-16 indices into the record, start inclusive and end exclusive; start equals end for an
     * empty match.
     */
    record MatchRange(int start, int end) {
    }

    /** {@code truncated} 表示工作预算耗尽，搜索未覆盖完整记录。 */
    record SearchResult(MatchRange range, boolean truncated) {
        private static SearchResult found(int start, int end) {
            return new SearchResult(new MatchRange(start, end), false);
        }

        private static SearchResult notFound() {
            return new SearchResult(null, false);
        }

        private static SearchResult truncatedResult() {
            return new SearchResult(null, true);
        }
    }

    /**
     * open is meaningful only when truncated is false; the truncated form reports open as false.
     */
    record OpenPathResult(boolean open, boolean truncated) {
        private static OpenPathResult openResult() {
            return new OpenPathResult(true, false);
        }

        private static OpenPathResult closedResult() {
            return new OpenPathResult(false, false);
        }

        private static OpenPathResult truncatedResult() {
            return new OpenPathResult(false, true);
        }
    }

    /**
     * start is the entry state; pendingOutputs lists edges still null that the next compile step
     * patches.
     */
    private record Fragment(State start, List<PendingOutput> pendingOutputs) {
    }

    /**
     * alternate chooses which field of state a patch writes: true for alternate, false for next.
     */
    private record PendingOutput(State state, boolean alternate) {
    }

    /**
     * EPSILON and the anchors follow next without input, with anchors limited by position; SPLIT
     * follows next and alternate; PREDICATE consumes one code point; MATCH accepts.
     */
    private enum StateType {
        EPSILON,
        SPLIT,
        START_ANCHOR,
        END_ANCHOR,
        PREDICATE,
        MATCH
    }

    /**
     * next and alternate are set only by patch and compileAlternation during compilation, and are
     * read-only during searches.
     */
    private static final class State {
        private final int id;
        private final StateType type;
        /**
         * Set only for PREDICATE states and null for every other type.
         */
        private final CharacterPredicate predicate;
        private State next;
        /**
         * Followed during searches only by SPLIT states.
         */
        private State alternate;

        private State(int id, StateType type, CharacterPredicate predicate) {
            this.id = id;
            this.type = type;
            this.predicate = predicate;
        }
    }

    /**
     * Syntax tree produced by Parser and consumed once by compileNode.
     */
    private interface Node {
    }

    private record EmptyNode() implements Node {
    }

    private record LiteralNode(int codePoint) implements Node {
    }

    private record WildcardNode() implements Node {
    }

    /**
     * Members arrive already resolved into single code points, ranges and named classes.
     */
    private record CharacterClassNode(List<ClassMember> members, boolean negated) implements Node {
        private CharacterClassNode {
            members = List.copyOf(members);
        }
    }

    private record StartAnchorNode() implements Node {
    }

    private record EndAnchorNode() implements Node {
    }

    /**
     * Kept only to mirror parentheses; compilation treats it as its contents.
     */
    private record GroupNode(Node contents) implements Node {
    }

    private record ConcatenationNode(List<Node> elements) implements Node {
        private ConcatenationNode {
            elements = List.copyOf(elements);
        }
    }

    private record AlternationNode(List<Node> branches) implements Node {
        private AlternationNode {
            branches = List.copyOf(branches);
        }
    }

    /**
     * The parser guarantees maximum is UNBOUNDED or at least minimum, and that finite bounds do
     * not exceed MAX_INTERVAL_BOUND.
     */
    private record RepeatNode(Node element, int minimum, int maximum) implements Node {
    }

    /**
     * Implementations may charge the budget and then return false once it is exhausted, so callers
     * check isExhausted after each call.
     */
    private interface CharacterPredicate {
        boolean matches(int codePoint, PosixErePattern.WorkBudget workBudget);
    }

    /**
     * Exact equality is tried first; with ignoreCase, 'K' also matches 'k' through
     * hasSameCaseFold.
     */
    private record LiteralPredicate(int expectedCodePoint, boolean ignoreCase) implements CharacterPredicate {
        @Override
        public boolean matches(int codePoint, PosixErePattern.WorkBudget workBudget) {
            return expectedCodePoint == codePoint
                    || (ignoreCase && hasSameCaseFold(expectedCodePoint, codePoint));
        }
    }

    /**
     * Matches every code point except line feed and carriage return.
     */
    private static final class WildcardPredicate implements CharacterPredicate {
        @Override
        public boolean matches(int codePoint, PosixErePattern.WorkBudget workBudget) {
            return codePoint != '\n' && codePoint != '\r';
        }
    }

    private static final class CharacterClassPredicate implements CharacterPredicate {
        private final List<ClassMember> members;
        private final boolean negated;
        private final boolean ignoreCase;

        private CharacterClassPredicate(List<ClassMember> members, boolean negated, boolean ignoreCase) {
            this.members = List.copyOf(members);
            this.negated = negated;
            this.ignoreCase = ignoreCase;
        }

        @Override
        public boolean matches(int codePoint, PosixErePattern.WorkBudget workBudget) {
            // The raw code point is tested first, without folding.
            boolean memberMatch = matchesMember(codePoint, workBudget);
            // Returns false once the budget runs out; the search loop then sees the exhausted
            // budget and stops.
            if (workBudget.isExhausted()) {
                return false;
            }
            // With ignoreCase, the lowercase form is tried and then the uppercase form, so [a-z]
            // accepts 'Q'. Negation applies after folding, so [^a] with ignoreCase rejects 'A'.
            if (!memberMatch && ignoreCase) {
                int lowerCase = Character.toLowerCase(codePoint);
                int upperCase = Character.toUpperCase(codePoint);
                memberMatch = matchesMember(lowerCase, workBudget);
                if (!memberMatch && !workBudget.isExhausted()) {
                    memberMatch = matchesMember(upperCase, workBudget);
                }
            }
            return negated ? !memberMatch : memberMatch;
        }

        /**
         * Costs one budget unit per member tested and stops at the first hit, so member order
         * changes only the cost.
         */
        private boolean matchesMember(int codePoint, PosixErePattern.WorkBudget workBudget) {
            for (ClassMember member : members) {
                if (!workBudget.consume()) {
                    return false;
                }
                if (member.matches(codePoint)) {
                    return true;
                }
            }
            return false;
        }
    }

    private interface ClassMember {
        boolean matches(int codePoint);
    }

    private record SingleCodePointMember(int codePoint) implements ClassMember {
        @Override
        public boolean matches(int candidate) {
            return codePoint == candidate;
        }
    }

    /**
     * Both ends are inclusive, so a range such as a-a holds exactly one code point.
     */
    private record RangeMember(int start, int end) implements ClassMember {
        @Override
        public boolean matches(int candidate) {
            return candidate >= start && candidate <= end;
        }
    }

    /**
     * The twelve [:name:] classes, defined only over ASCII code points.
     */
    private enum NamedClassMember implements ClassMember {
        ALNUM,
        ALPHA,
        BLANK,
        CNTRL,
        DIGIT,
        GRAPH,
        LOWER,
        PRINT,
        PUNCT,
        SPACE,
        UPPER,
        XDIGIT;

        /**
         * Expects an already lowercased name and returns null for an unknown one, which
         * parseNamedClass turns into an error.
         */
        static NamedClassMember fromName(String className) {
            return switch (className) {
                case "alnum" -> ALNUM;
                case "alpha" -> ALPHA;
                case "blank" -> BLANK;
                case "cntrl" -> CNTRL;
                case "digit" -> DIGIT;
                case "graph" -> GRAPH;
                case "lower" -> LOWER;
                case "print" -> PRINT;
                case "punct" -> PUNCT;
                case "space" -> SPACE;
                case "upper" -> UPPER;
                case "xdigit" -> XDIGIT;
                default -> null;
            };
        }

        /** POSIX C locale 下的 ASCII 字符分类。 */
        @Override
        public boolean matches(int codePoint) {
            return switch (this) {
                case ALNUM -> isAsciiLetter(codePoint) || isAsciiDigit(codePoint);
                case ALPHA -> isAsciiLetter(codePoint);
                case BLANK -> codePoint == ' ' || codePoint == '\t';
                // The C0 controls 0x00 through 0x1F plus DEL.
                case CNTRL -> codePoint <= 0x1f || codePoint == 0x7f;
                case DIGIT -> isAsciiDigit(codePoint);
                case GRAPH -> codePoint >= 0x21 && codePoint <= 0x7e;
                case LOWER -> codePoint >= 'a' && codePoint <= 'z';
                case PRINT -> codePoint >= 0x20 && codePoint <= 0x7e;
                // The four ASCII runs that make up GRAPH minus ALNUM, that is every visible ASCII
                // character that is not a letter or digit.
                case PUNCT -> (codePoint >= 0x21 && codePoint <= 0x2f)
                        || (codePoint >= 0x3a && codePoint <= 0x40)
                        || (codePoint >= 0x5b && codePoint <= 0x60)
                        || (codePoint >= 0x7b && codePoint <= 0x7e);
                // Space, tab, carriage return, line feed, vertical tab and form feed.
                case SPACE -> codePoint == ' '
                        || codePoint == '\t'
                        || codePoint == '\r'
                        || codePoint == '\n'
                        || codePoint == 0x0b
                        || codePoint == 0x0c;
                case UPPER -> codePoint >= 'A' && codePoint <= 'Z';
                case XDIGIT -> isAsciiDigit(codePoint)
                        || (codePoint >= 'a' && codePoint <= 'f')
                        || (codePoint >= 'A' && codePoint <= 'F');
            };
        }

        private static boolean isAsciiLetter(int codePoint) {
            return (codePoint >= 'a' && codePoint <= 'z') || (codePoint >= 'A' && codePoint <= 'Z');
        }

        private static boolean isAsciiDigit(int codePoint) {
            return codePoint >= '0' && codePoint <= '9';
        }
    }

    /**
     * Two code points are equal ignoring case when their lowercase forms match or their uppercase
     * forms match; code points with no case mapping stay unchanged, so they match only themselves.
     */
    private static boolean hasSameCaseFold(int first, int second) {
        return Character.toLowerCase(first) == Character.toLowerCase(second)
                || Character.toUpperCase(first) == Character.toUpperCase(second);
    }

    /**
     * Recursive descent over UTF-16 indexes, with precedence from loosest to tightest:
     * alternation, concatenation, repetition, atom.
     */
    private static final class Parser {
        private final String expression;
        /**
         * Position of the next unread char; each parse method leaves it just past what it
         * consumed.
         */
        private int index;
        private int groupDepth;

        private Parser(String expression) {
            this.expression = expression;
        }

        private Node parse() {
            // An empty expression is accepted only as a whole; an empty branch or group is
            // rejected in parseAlternation.
            if (expression.isEmpty()) {
                return new EmptyNode();
            }
            Node root = parseAlternation(false);
            // The only char that can stop parsing early here is a ')' with no matching '(', since
            // '|' is consumed by parseAlternation.
            if (index != expression.length()) {
                throw error("Unexpected closing group.");
            }
            return root;
        }

        /**
         * With insideGroup, the ')' must come next; it is left in place for parseGroup to consume.
         */
        private Node parseAlternation(boolean insideGroup) {
            List<Node> branches = new ArrayList<>();
            Node firstBranch = parseConcatenation();
            if (firstBranch == null) {
                throw error("Empty alternatives are not valid POSIX ERE.");
            }
            branches.add(firstBranch);
            while (peek('|')) {
                index++;
                Node branch = parseConcatenation();
                if (branch == null) {
                    throw error("Empty alternatives are not valid POSIX ERE.");
                }
                branches.add(branch);
            }
            if (insideGroup && !peek(')')) {
                throw error("Unclosed group.");
            }
            // A single branch is returned unwrapped, so AlternationNode always holds at least two
            // branches.
            return branches.size() == 1 ? branches.getFirst() : new AlternationNode(branches);
        }

        /**
         * Returns null when no atom precedes '|', ')' or the end, which the caller reports as an
         * empty alternative.
         */
        private Node parseConcatenation() {
            List<Node> elements = new ArrayList<>();
            // Only the first atom of a branch can be an anchor, so in "a^b" the '^' is a literal.
            boolean atBranchStart = true;
            while (index < expression.length() && !peek('|') && !peek(')')) {
                Node element = parseAtom(atBranchStart);
                atBranchStart = false;
                // Each atom takes at most one operator, so "a*?" and "a+*" are rejected rather
                // than read as lazy or stacked.
                if (index < expression.length() && isRepetitionOperator(expression.charAt(index))) {
                    element = parseRepetition(element);
                    if (index < expression.length() && isRepetitionOperator(expression.charAt(index))) {
                        throw error("Multiple repetition operators are not valid POSIX ERE.");
                    }
                }
                elements.add(element);
            }
            if (elements.isEmpty()) {
                return null;
            }
            return elements.size() == 1 ? elements.getFirst() : new ConcatenationNode(elements);
        }

        private Node parseAtom(boolean atBranchStart) {
            char current = expression.charAt(index);
            return switch (current) {
                case '[' -> parseBracketExpression();
                case '(' -> parseGroup();
                // Covers an operator with nothing before it, such as "*a", "(+)" or "a|{2}".
                case '*', '+', '?', '{' -> throw error("Repetition operator has no preceding expression.");
                case '\\' -> parseEscapedLiteral();
                case '.' -> {
                    index++;
                    yield new WildcardNode();
                }
                case '^' -> {
                    index++;
                    yield atBranchStart ? new StartAnchorNode() : new LiteralNode('^');
                }
                case '$' -> {
                    index++;
                    // '$' is an anchor only when it ends a branch, so "a$b" matches a literal
                    // dollar sign.
                    yield isAtEndOfBranch() ? new EndAnchorNode() : new LiteralNode('$');
                }
                // Everything else, including an unescaped ']' or '}', is a literal code point.
                default -> parseLiteral();
            };
        }

        /**
         * A backslash must be followed by one of the metacharacters: "\d" is rejected, while "\."
         * is a literal dot. Errors point at the backslash.
         */
        private Node parseEscapedLiteral() {
            int escapeIndex = index;
            index++;
            if (index >= expression.length()) {
                throw errorAt(escapeIndex, "Trailing escape.");
            }
            int escaped = readCodePoint();
            if (!isEscapableLiteral(escaped)) {
                throw errorAt(escapeIndex, "Unsupported POSIX ERE escape.");
            }
            return new LiteralNode(escaped);
        }

        private Node parseBracketExpression() {
            int bracketStart = index;
            index++;
            // '^' negates only directly after '['; anywhere later it is an ordinary token.
            boolean negated = consume('^');
            List<ClassToken> tokens = new ArrayList<>();
            while (index < expression.length()) {
                // ']' closes the expression only after at least one token, so "[]a]" and "[^]a]"
                // both include a literal ']'.
                if (peek(']') && !tokens.isEmpty()) {
                    index++;
                    return new CharacterClassNode(toCharacterClass(tokens, bracketStart), negated);
                }
                if (peek(']')) {
                    tokens.add(ClassToken.literal(']'));
                    index++;
                    continue;
                }
                if (peek('\\')) {
                    tokens.add(ClassToken.literal(parseBracketEscape()));
                    continue;
                }
                // '[' followed by ':' starts a named class; '[' followed by anything else is a
                // literal '['.
                if (peek('[') && index + 1 < expression.length()) {
                    char bracketType = expression.charAt(index + 1);
                    if (bracketType == ':') {
                        tokens.add(ClassToken.named(parseNamedClass()));
                        continue;
                    }
                    if (bracketType == '.' || bracketType == '=') {
                        throw error("Collating and equivalence classes are not supported.");
                    }
                }
                int codePoint = readCodePoint();
                // Unescaped '-' stays a HYPHEN token so toCharacterClass can decide from its
                // position whether it forms a range or stands for itself.
                tokens.add(codePoint == '-' ? ClassToken.hyphen() : ClassToken.literal(codePoint));
            }
            // The expression ended before a closing ']'; the error points at the opening '['.
            throw errorAt(bracketStart, "Unclosed bracket expression.");
        }

        /**
         * Accepts the same escapes as outside brackets plus '-'. The escaped hyphen becomes a
         * LITERAL token, so "[a\-z]" matches only 'a', '-' and 'z'.
         */
        private int parseBracketEscape() {
            int escapeIndex = index;
            index++;
            if (index >= expression.length()) {
                throw errorAt(escapeIndex, "Trailing escape in bracket expression.");
            }
            int escaped = readCodePoint();
            if (!isEscapableBracketLiteral(escaped)) {
                throw errorAt(escapeIndex, "Unsupported POSIX ERE escape in bracket expression.");
            }
            return escaped;
        }

        /**
         * The name runs from just after "[:" to the first ":]" and is lowercased with Locale.ROOT,
         * so "[:ALPHA:]" is accepted and "[:foo:]" is rejected.
         */
        private NamedClassMember parseNamedClass() {
            int classStart = index;
            int classNameStart = index + 2;
            int closingIndex = expression.indexOf(":]", classNameStart);
            if (closingIndex < 0) {
                throw errorAt(classStart, "Unclosed POSIX character class.");
            }
            String className = expression.substring(classNameStart, closingIndex).toLowerCase(Locale.ROOT);
            NamedClassMember namedClass = NamedClassMember.fromName(className);
            if (namedClass == null) {
                throw errorAt(classStart, "Unsupported POSIX character class: " + className);
            }
            index = closingIndex + 2;
            return namedClass;
        }

        /**
         * A hyphen that is first or last is literal, as in "[-a]" or "[a-]". A hyphen anywhere
         * else must sit between two literals, so "[a-c-e]", "[[:digit:]-z]" and "[a-[:digit:]]"
         * are rejected, and so is the descending "[z-a]".
         */
        private List<ClassMember> toCharacterClass(List<ClassToken> tokens, int bracketStart) {
            List<ClassMember> members = new ArrayList<>();
            for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
                ClassToken token = tokens.get(tokenIndex);
                if (token.kind() == ClassTokenKind.HYPHEN) {
                    if (tokenIndex == 0 || tokenIndex == tokens.size() - 1) {
                        members.add(new SingleCodePointMember('-'));
                    } else {
                        throw errorAt(bracketStart, "Invalid bracket expression range.");
                    }
                    continue;
                }
                if (token.kind() == ClassTokenKind.NAMED_CLASS) {
                    if (isInvalidInternalHyphen(tokens, tokenIndex + 1)) {
                        throw errorAt(bracketStart, "Invalid bracket expression range.");
                    }
                    members.add(token.namedClass());
                    continue;
                }
                if (tokenIndex + 1 < tokens.size()
                        && tokens.get(tokenIndex + 1).kind() == ClassTokenKind.HYPHEN) {
                    // Before a trailing hyphen the literal stands alone; the hyphen is added as
                    // '-' on the next iteration because it is last.
                    if (tokenIndex + 1 == tokens.size() - 1) {
                        members.add(new SingleCodePointMember(token.codePoint()));
                    } else {
                        // The range end must be a literal, and it may be followed by a hyphen only
                        // when that hyphen is the final token.
                        if (tokenIndex + 2 >= tokens.size()
                                || tokens.get(tokenIndex + 2).kind() != ClassTokenKind.LITERAL
                                || isInvalidInternalHyphen(tokens, tokenIndex + 3)) {
                            throw errorAt(bracketStart, "Invalid bracket expression range.");
                        }
                        int rangeStart = token.codePoint();
                        int rangeEnd = tokens.get(tokenIndex + 2).codePoint();
                        // Compares code points; equal ends such as "[a-a]" are allowed.
                        if (rangeStart > rangeEnd) {
                            throw errorAt(bracketStart, "Bracket expression range is descending.");
                        }
                        members.add(new RangeMember(rangeStart, rangeEnd));
                        // Skips the hyphen and the end literal already folded into this range.
                        tokenIndex += 2;
                    }
                } else {
                    members.add(new SingleCodePointMember(token.codePoint()));
                }
            }
            return List.copyOf(members);
        }

        /**
         * True when the token at tokenIndex is a hyphen that is not the last token; an index past
         * the end gives false.
         */
        private boolean isInvalidInternalHyphen(List<ClassToken> tokens, int tokenIndex) {
            return tokenIndex < tokens.size() - 1 && tokens.get(tokenIndex).kind() == ClassTokenKind.HYPHEN;
        }

        /**
         * Depth is checked before recursing. The index++ after parseAlternation(true) steps over
         * the ')' that call has already confirmed.
         */
        private Node parseGroup() {
            index++;
            groupDepth++;
            if (groupDepth > MAX_GROUP_NESTING) {
                throw error("POSIX ERE nesting exceeds " + MAX_GROUP_NESTING + ".");
            }
            Node contents = parseAlternation(true);
            index++;
            // Restored on the way out, so sibling groups such as "(a)(b)" each count only their
            // own depth.
            groupDepth--;
            return new GroupNode(contents);
        }

        private Node parseRepetition(Node element) {
            if (peek('*')) {
                index++;
                return new RepeatNode(element, 0, UNBOUNDED);
            }
            if (peek('+')) {
                index++;
                return new RepeatNode(element, 1, UNBOUNDED);
            }
            if (peek('?')) {
                index++;
                return new RepeatNode(element, 0, 1);
            }
            return parseBoundedRepetition(element);
        }

        /**
         * "{3}" means exactly 3, "{3,}" means 3 or more, and "{3,5}" means 3 to 5. "{,5}" fails in
         * readBound and "{3" fails for lack of '}'; errors point at the '{'.
         */
        private Node parseBoundedRepetition(Node element) {
            int repetitionStart = index;
            index++;
            int minimum = readBound();
            int maximum = minimum;
            if (consume(',')) {
                maximum = index < expression.length() && Character.isDigit(expression.charAt(index))
                        ? readBound()
                        : UNBOUNDED;
            }
            if (!consume('}')) {
                throw errorAt(repetitionStart, "Invalid bounded repetition.");
            }
            // "{5,3}" is rejected, while "{0}" and "{0,0}" are allowed and compile to an empty
            // match.
            if (maximum != UNBOUNDED && minimum > maximum) {
                throw errorAt(repetitionStart, "Bounded repetition minimum is greater than its maximum.");
            }
            return new RepeatNode(element, minimum, maximum);
        }

        /**
         * Character.isDigit also accepts non-ASCII decimal digits, which Integer.parseInt reads by
         * digit value. Digit runs past the int range make parseInt throw, and values from 256 up
         * are caught by the check below.
         */
        private int readBound() {
            int numberStart = index;
            while (index < expression.length() && Character.isDigit(expression.charAt(index))) {
                index++;
            }
            if (numberStart == index) {
                throw error("Bounded repetition is missing a number.");
            }
            int bound;
            try {
                bound = Integer.parseInt(expression.substring(numberStart, index));
            } catch (NumberFormatException exception) {
                throw errorAt(numberStart, "Bounded repetition is too large.");
            }
            if (bound > MAX_INTERVAL_BOUND) {
                throw errorAt(numberStart, "Bounded repetition exceeds " + MAX_INTERVAL_BOUND + ".");
            }
            return bound;
        }

        private Node parseLiteral() {
            return new LiteralNode(readCodePoint());
        }

        /**
         * A supplementary character counts as one code point and advances index by two chars.
         */
        private int readCodePoint() {
            int codePoint = expression.codePointAt(index);
            index += Character.charCount(codePoint);
            return codePoint;
        }

        private boolean isAtEndOfBranch() {
            return index >= expression.length() || peek('|') || peek(')');
        }

        private boolean consume(char expected) {
            if (!peek(expected)) {
                return false;
            }
            index++;
            return true;
        }

        private boolean peek(char expected) {
            return index < expression.length() && expression.charAt(index) == expected;
        }

        private boolean isRepetitionOperator(char value) {
            return value == '*' || value == '+' || value == '?' || value == '{';
        }

        private IllegalArgumentException error(String message) {
            return errorAt(index, message);
        }

        /**
         * Reports a 1-based position, so an errorIndex of 0 appears as position 1.
         */
        private IllegalArgumentException errorAt(int errorIndex, String message) {
            return new IllegalArgumentException(
                    "Invalid POSIX ERE at position " + (errorIndex + 1) + ": " + message);
        }
    }

    private enum ClassTokenKind {
        LITERAL,
        HYPHEN,
        NAMED_CLASS
    }

    /**
     * Intermediate form of one bracket item before hyphens are resolved into ranges or literal '-'
     * members.
     */
    private record ClassToken(ClassTokenKind kind, int codePoint, NamedClassMember namedClass) {
        private static ClassToken literal(int codePoint) {
            return new ClassToken(ClassTokenKind.LITERAL, codePoint, null);
        }

        private static ClassToken hyphen() {
            return new ClassToken(ClassTokenKind.HYPHEN, '-', null);
        }

        private static ClassToken named(NamedClassMember namedClass) {
            return new ClassToken(ClassTokenKind.NAMED_CLASS, 0, namedClass);
        }
    }

    /**
     * The metacharacters that may follow a backslash outside brackets; any other escaped code
     * point is rejected.
     */
    private static boolean isEscapableLiteral(int codePoint) {
        return switch (codePoint) {
            case '\\', '[', ']', '$', '{', '}', '(', ')', '*', '+', '.', '?', '|', '^' -> true;
            default -> false;
        };
    }

    /**
     * Inside brackets a backslash may also escape '-', which makes it a plain literal instead of a
     * range marker.
     */
    private static boolean isEscapableBracketLiteral(int codePoint) {
        return isEscapableLiteral(codePoint) || codePoint == '-';
    }
}
