/*
 * Holds a tree of comparable state names and answers queries about it. It can be built from nested
 * nodes, or from root-to-leaf paths that are grouped by their first name into child nodes. The
 * queries walk the substates recursively: direct child lookup, matching a path down from the root,
 * searching the whole tree, and listing leaves either alone or with the chain of states above
 * them. Ordering uses the name only, while equality and hash also compare the substate lists in
 * their stored order.
 */
package com.syvolio.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateTree<T extends Comparable<T>> implements Comparable<StateTree<T>> {
	
	private final T name;
	private final List<StateTree<T>> substates;
	
	public StateTree(T name) {
		this.name = name;
		// A leaf has the shared immutable empty list, so it has no children.
		this.substates = Collections.emptyList();
	}
	
	@SafeVarargs
	public StateTree(T name, StateTree<T>... substates) {
		this.name = name;
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this.substates = Arrays.asList(substates);
	}
	
	/** Build tree from branches (paths from the common top state to the leaf substates). */
	@SafeVarargs
	public StateTree(T[]... paths) {
		// Needs at least one non-empty path, or indexing throws ArrayIndexOutOfBoundsException.
		T topName = paths[0][0];
		for (T[] path : paths) {
			if (!topName.equals(path[0])) {
				throw new AssertionError("Paths must share a common top state.");
			}
		}
		
		// Convert array arguments into list arguments from substate (not root state) substate path.
		List<List<T>> substatePaths = new ArrayList<List<T>>();
		for (T[] path : paths) {
			// Each path must name at least one substate below the top, because substates() reads
			// the first element of every list it is given.
			substatePaths.add(Arrays.asList(path).subList(1, path.length));
		}
		
		this.name = topName;
		this.substates = substates(substatePaths);
	}
	
	/**
	 * Used by substates() to build each child recursively from the remaining path tails.
	 */
	private StateTree(T name, List<List<T>> paths) {
		this.name = name;
		this.substates = substates(paths);
	}
	
	/**
	 * Groups paths by their first name, and each group becomes one child whose subpaths are the
	 * group's tails. For example, [A,B], [A,C] and [D] give child A with subpaths [B] and [C], and
	 * a leaf child D. Duplicate heads merge into one child. Children come out in HashMap key
	 * order, not input order.
	 */
	private List<StateTree<T>> substates(List<List<T>> paths) {
		List<StateTree<T>> subs = new ArrayList<StateTree<T>>();
		
		Map<T, List<List<T>>> tops = new HashMap<T, List<List<T>>>();
		for (List<T> path : paths) {
			List<List<T>> branches = tops.get(path.get(0));
			if (branches == null) {
				branches = new ArrayList<List<T>>();
				tops.put(path.get(0), branches);
			}
			branches.add(path);
		}
		
		for (T substateName : tops.keySet()) {
			List<List<T>> branches = tops.get(substateName);
			List<List<T>> subpaths = new ArrayList<List<T>>(branches.size());
			for (List<T> branch : branches) {
				// A path that ends at this child adds no tail, so a group with only such paths
				// yields a leaf.
				if (1 < branch.size())
					subpaths.add(branch.subList(1, branch.size()));
			}
			subs.add(new StateTree<T>(substateName, subpaths));
		}
		return subs;
	}
	
	public T topName() {
		return name;
	}
	
	/**
	 * Searches direct children only and returns the first one with that name.
	 */
	public StateTree<T> branch(T name) {
		for (StateTree<T> sub : substates)
			if (name.equals(sub.name))
				return sub;
		throw new AssertionError(String.format("Expected substate branch (%s) not found in %s", name, toString()));
	}
	
	public StateTree<T> onlySubstate() {
		if (1 != substates.size())
			throw new AssertionError(String.format("Expected one substate, got %d: %s", substates.size(), toString()));
		return substates.get(0);
	}
	
	@SafeVarargs
	public final boolean hasState(T top, T... substateNames) {
		if (!top.equals(this.name)) {
			return false;
		}
		StateTree<T> stateInstance = this;
		for (int i = 0 ; i < substateNames.length ; i++) {
			StateTree<T> matchingSubstate = null;
			for (StateTree<T> substate : stateInstance.substates) {
				if (substateNames[i].equals(substate.name)) {
					matchingSubstate = substate;
				}
			}
			if (matchingSubstate == null) {
				return false;
			}
			stateInstance = matchingSubstate;
		}
		return true;
	}
	
	public boolean containsState(T direct) {
		return containsState(this, direct);
	}
	
	/**
	 * Depth-first search that includes the node itself, so the root's own name counts.
	 */
	private boolean containsState(StateTree<T> tree, T direct) {
		if (direct.equals(tree.name)) {
			return true;
		}
		for (StateTree<T> sub : tree.substates) {
			if (containsState(sub, direct)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Lists every leaf with its chain of superstates, leaf first and root last. For example, root
	 * R with children S (children X, Y) and leaf Z gives [X,S,R], [Y,S,R], [Z,R]. A tree that is
	 * only a root gives [[R]].
	 */
	public List<List<T>> branches() {
		List<List<T>> branches = new ArrayList<List<T>>();
		if (substates.size() == 0) {
			branches.add(Collections.singletonList(name));
		} else {
			List<T> superstates = new ArrayList<T>();
			superstates.add(name);
			branches(this, superstates, branches);
		}
		return branches;
	}
	
	private void branches(StateTree<T> tree, List<T> inorderSuperstates, List<List<T>> branches) {
		List<StateTree<T>> sortedSubs = new ArrayList<StateTree<T>>(tree.substates);
		// Sorting uses compareTo, so siblings come out in name order.
		Collections.sort(sortedSubs);
		for (StateTree<T> sub : sortedSubs) {
			if (sub.substates.isEmpty()) {
				// A fresh copy is stored because the shared superstate list keeps changing
				// afterwards.
				List<T> branch = new ArrayList<T>();
				branch.add(sub.name);
				branch.addAll(inorderSuperstates);
				branches.add(branch);
			} else {
				// The shared list works as a stack with the nearest superstate at index 0.
				// Removing it after recursion gives each sibling the same prefix.
				inorderSuperstates.add(0, sub.name);
				branches(sub, inorderSuperstates, branches);
				inorderSuperstates.remove(0);
			}
		}
	}
	
	/**
	 * Unlike branches(), leaves are listed in stored child order, unsorted.
	 */
	public List<T> basicStates() {
		List<T> states = new ArrayList<T>();
		if (this.substates.isEmpty()) {
			states.add(this.name);
		} else {
			leaves(this, states);
		}
		return states;
	}
	
	private void leaves(StateTree<T> tree, List<T> leaves) {
		for (StateTree<T> sub : tree.substates) {
			if (sub.substates.isEmpty()) {
				leaves.add(sub.name);
			} else {
				leaves(sub, leaves);
			}
		}
	}
	
	/**
	 * Compares names alone, ignoring substates; branches() depends on this for sorting.
	 */
	@Override
	public int compareTo(StateTree<T> o) {
		return name.compareTo(o.name);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// List hash depends on element order, matching the ordered comparison in equals.
		result = prime * result + ((substates == null) ? 0 : substates.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StateTree<?> other = (StateTree<?>) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (substates == null) {
			if (other.substates != null)
				return false;
		} else if (!substates.equals(other.substates))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "StateTree [name=" + name + ", substates=" + substates + "]";
	}
}
