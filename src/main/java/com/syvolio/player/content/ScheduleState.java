package com.syvolio.player.content;

import com.syvolio.client.State;
import com.syvolio.client.StateTree;
import com.syvolio.player.network.INetwork;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State of the schedule state machine. Changes are made through an Editor on a copy created by
 * prototypeNew(); copies share the network, the timer and the request id counter.
 */
public class ScheduleState implements State<ScheduleStateName> {

	private StateTree<ScheduleStateName> stateTree = new StateTree<ScheduleStateName>(ScheduleStateName.FRESH);
	private final INetwork network;
	private final IPlayerTimer timer;
	private final AtomicInteger currentRequestId;
	private String scheduleId;

	public ScheduleState(final INetwork network, final IPlayerTimer timer) {
		this.network = network;
		this.timer = timer;
		this.currentRequestId = new AtomicInteger(0);
	}

	private ScheduleState(final ScheduleState old) {
		this.stateTree = old.stateTree;
		this.network = old.network;
		this.timer = old.timer;
		this.currentRequestId = old.currentRequestId;
		this.scheduleId = old.scheduleId;
	}

	@Override
	public StateTree<ScheduleStateName> getStateTree() {
		return stateTree;
	}

	public INetwork getNetwork() {
		return network;
	}

	public IPlayerTimer getTimer() {
		return timer;
	}

	/**
	 * Responses whose id differs from this value belong to an older request.
	 */
	public int getRequestId() {
		return currentRequestId.get();
	}

	/**
	 * The id of the schedule fetched last, as text, or null when there is none.
	 */
	public String getScheduleId() {
		return scheduleId;
	}

	public Editor prototypeNew(final StateTree<ScheduleStateName> stateTree) {
		final ScheduleState state = new ScheduleState(this);
		state.stateTree = stateTree;
		return state.new Editor();
	}

	public Editor prototypeNew() {
		return new ScheduleState(this).new Editor();
	}

	@Override
	public String toString() {
		return "ScheduleState [stateTree=" + stateTree + ", currentRequestId=" + currentRequestId + ", scheduleId="
				+ scheduleId + ", network=" + network + ", timer=" + timer + "]";
	}

	/**
	 * Mutates only the copy made by prototypeNew; edited returns that copy.
	 */
	public class Editor {

		public int nextRequestId() {
			return currentRequestId.incrementAndGet();
		}

		public void setScheduleId(final Integer scheduleId) {
			ScheduleState.this.scheduleId = scheduleId != null ? String.valueOf(scheduleId) : null;
		}

		public ScheduleState edited() {
			return ScheduleState.this;
		}
	}
}
