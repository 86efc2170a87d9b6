/*
 * Drives the remote control as a hierarchical state machine: FRESH moves to STOPPED on init, start
 * moves to STARTED and begins connecting, and stop from STARTED returns to STOPPED after
 * disconnecting and clearing state. STARTED holds two parallel branches, SQS (CONNECTING,
 * CONNECTED, CONNECTION_RETRY) and COMMAND_CHANNEL (NOT_READY, READY), which the to_ helpers
 * rebuild one at a time while copying the other. For each incoming state, getEventHandler
 * assembles a CompositeEventHandler from inner handler classes, each a RemoteBehaviorDelegate that
 * overrides only the events it reacts to. Side effects go through IRemoteAction, which receives
 * both the old state and the editor of the new one, and follow-up events such as sqs_ready and
 * retry_connect are fired on the Bus.
 */
package com.syvolio.remote;

import com.syvolio.client.Behavior;
import com.syvolio.client.Bus;
import com.syvolio.client.CompositeEventHandler;
import com.syvolio.client.EventUtil;
import com.syvolio.client.StateTree;
import com.syvolio.client.api.IResponse;
import com.syvolio.client.logging.Development;

public class RemoteBehavior extends Behavior<RemoteStateName, RemoteState, RemoteEventName, RemoteEvent> {
	/**
	 * Log tag for traces from this behavior and its inner handlers, also handed to EventUtil when
	 * events are fired.
	 */
	private static final String TAG = "RemoteControlBehavior";
	
	private final Bus bus;
	private final IRemoteAction action;
	/**
	 * Delay passed to fireEventLater when a connection response fails, before retry_connect is
	 * fired.
	 */
	private final long connectionRetryDelay;
	
	/**
	 * Replaces the whole tree with a bare STOPPED state, dropping both STARTED branches and
	 * whatever substates they held.
	 */
	private RemoteState.Editor to_STOPPED(final RemoteState state) {
		return state.prototypeNew(new StateTree<RemoteStateName>(RemoteStateName.STOPPED));
	}
	
	/**
	 * Builds STARTED with both parallel branches present, which inSQS and inCommandChannel rely on
	 * because each copies the other branch out of the current tree.
	 */
	private RemoteState.Editor to_STARTED(final RemoteState state) {
		// initially disconnected from command queue and not ready to send commands
		final StateTree<RemoteStateName> sqs = new StateTree<RemoteStateName>(new RemoteStateName[][]{{RemoteStateName.SQS, RemoteStateName.CONNECTING}});
		final StateTree<RemoteStateName> commandChannel = new StateTree<RemoteStateName>(new RemoteStateName[][]{{RemoteStateName.COMMAND_CHANNEL, RemoteStateName.NOT_READY}});
		return state.prototypeNew(
				new StateTree<RemoteStateName>(RemoteStateName.STARTED, sqs, commandChannel));
	}
	
	/**
	 * Rebuilds STARTED with a new SQS substate and reuses the existing COMMAND_CHANNEL branch, so
	 * a connection change never resets command readiness; only handlers active under STARTED call
	 * it, so that branch exists to copy.
	 */
	private RemoteState.Editor inSQS(final RemoteState state, final RemoteStateName basicState) {
		final StateTree<RemoteStateName> stateTree = state.getStateTree();
		final StateTree<RemoteStateName> sqs = new StateTree<RemoteStateName>(new RemoteStateName[][]{{RemoteStateName.SQS, basicState}});
		final StateTree<RemoteStateName> commandChannel = stateTree.branch(RemoteStateName.COMMAND_CHANNEL);
		return state.prototypeNew(new StateTree<RemoteStateName>(RemoteStateName.STARTED, sqs, commandChannel));
	}
	
	private RemoteState.Editor to_CONNECTING(final RemoteState state) {
		return inSQS(state, RemoteStateName.CONNECTING);
	}
	
	private RemoteState.Editor to_CONNECTED(final RemoteState state) {
		return inSQS(state, RemoteStateName.CONNECTED);
	}
	
	private RemoteState.Editor to_CONNECTION_RETRY(final RemoteState state) {
		return inSQS(state, RemoteStateName.CONNECTION_RETRY);
	}
	
	/**
	 * Mirror of inSQS: it swaps the COMMAND_CHANNEL substate and copies the SQS branch, e.g.
	 * CONNECTED with NOT_READY becomes CONNECTED with READY on sqs_ready.
	 */
	private RemoteState.Editor inCommandChannel(final RemoteState state, final RemoteStateName basicState) {
		final StateTree<RemoteStateName> sqs = state.getStateTree().branch(RemoteStateName.SQS);
		final StateTree<RemoteStateName> commandChannel = new StateTree<RemoteStateName>(new RemoteStateName[][]{{RemoteStateName.COMMAND_CHANNEL, basicState}});
		return state.prototypeNew(new StateTree<RemoteStateName>(RemoteStateName.STARTED, sqs, commandChannel));
	}
	
	private RemoteState.Editor to_NOT_READY(final RemoteState state) {
		return inCommandChannel(state, RemoteStateName.NOT_READY);
	}
	
	private RemoteState.Editor to_READY(final RemoteState state) {
		return inCommandChannel(state, RemoteStateName.READY);
	}
	
	/**
	 * Calls the no-argument prototypeNew rather than passing a rebuilt tree; used by the READY
	 * handlers, which act without moving to another substate.
	 */
	private RemoteState.Editor to_transitionlessEdit(final RemoteState state) {
		return state.prototypeNew();
	}
	
	public RemoteBehavior(final Bus bus, final IRemoteAction action, final long connectionRetryDelay) {
		this.bus = bus;
		this.action = action;
		this.connectionRetryDelay = connectionRetryDelay;
	}

	@Override
	protected String tag() {
		return TAG;
	}

	/**
	 * Builds a new composite on every call from the tree of the state passed in, so which handlers
	 * run is decided by the state the event arrives in.
	 */
	@Override
	protected EventHandler<RemoteState, RemoteEvent> getEventHandler(final RemoteState state) {
		final StateTree<RemoteStateName> stateTree = state.getStateTree();
		final CompositeEventHandler<RemoteState, RemoteEvent> handler = new CompositeEventHandler<RemoteState, RemoteEvent>();
		switch (stateTree.topName()) {
			case FRESH:
				handler.handle(new FRESH());
				break;
			case STARTED:
				// Opens the outermost group: STARTED_ShortCircuit, then inside beginAnd the SQS
				// group and the command-channel handler; each begin is closed by its matching end
				// below, in reverse order.
				handler.beginShortCircuiting(new STARTED_ShortCircuit());	// stop logic
				handler.beginAnd(); // start successful
				
				// SQS_ShortCircuit swallows connection responses carrying an old request id, so
				// the connection handler chosen below does not act on them.
				handler.beginShortCircuiting(new SQS_ShortCircuit()); // stale requests
				
				// Socket connection status
				final StateTree<RemoteStateName> sqsTree = stateTree.branch(RemoteStateName.SQS);
				// The SQS branch's substate name picks the connection handler, e.g.
				// CONNECTION_RETRY adds the handler that reacts to retry_connect.
				switch (sqsTree.onlySubstate().topName()) {
					case CONNECTING:
						handler.handle(new CONNECTING());
						break;
					case CONNECTED:
						handler.handle(new CONNECTED());
						break;
					case CONNECTION_RETRY:
						handler.handle(new CONNECTION_RETRY());
						break;
					default: break; // ignore
				}
				
				// Closes the SQS group before the command-channel handler is added, so
				// stale-response filtering wraps only the connection handler.
				handler.endShortCircuiting();
				
				// Command channel readiness
				final StateTree<RemoteStateName> commandChannelTree = stateTree.branch(RemoteStateName.COMMAND_CHANNEL);
				// Chosen independently of the SQS substate, so e.g. CONNECTION_RETRY together with
				// READY still handles pause and skip through READY.
				final RemoteStateName commandChannel = commandChannelTree.onlySubstate().topName();
				switch (commandChannel) {
					case NOT_READY:
						handler.handle(new NOT_READY());
						break;
					case READY:
						handler.handle(new READY());
						break;
					default: break; // ignore
				}
				
				handler.endAnd();
				
				handler.endShortCircuiting();
				break;
			case STOPPED:
				handler.handle(new STOPPED());
				break;
			// Any other top state returns the composite with nothing added.
			default: break; // null handler
		}
		return handler;
	}
	
	/**
	 * Base for every handler: call routes the event by name to one method, and each method returns
	 * null unless a subclass overrides it, so a handler reacts only to the events it overrides.
	 */
	private class RemoteBehaviorDelegate implements EventHandler<RemoteState, RemoteEvent> {
		@Override
		public RemoteState call(final RemoteEvent event, final RemoteState state) {
			final RemoteEventName name = event.getName();
			
			final RemoteState result;
			switch (name) {
				case adjust_volume:
					result = adjust_volume(state, event);
					break;
				case connection_response:
					result = connection_response(state, event);
					break;
				case init:
					result = init(state, event);
					break;
				case pause:
					result = pause(state, event);
					break;
				case unpause:
					result = unpause(state, event);
					break;
				case retry_connect:
					result = retry_connect(state, event);
					break;
				case set_volume:
					result = set_volume(state, event);
					break;
				case start:
					result = start(state, event);
					break;
				case skip:
					result = skip(state, event);
					break;
				case skip_no_limit:
					result = skip_no_limit(state, event);
					break;
				case sqs_not_ready:
					result = sqs_not_ready(state, event);
					break;
				case sqs_ready:
					result = sqs_ready(state, event);
					break;
				case stop:
					result = stop(state, event);
					break;
				default:
					// Each of the 13 RemoteEventName constants has a case above, so this is
					// reached only if a constant is added without one.
					throw new UnsupportedOperationException(String.format("Unrecognized event: %s", name));
			}
			
			return result;
		}
		
		/**
		 * Returning null leaves the event unhandled by this handler; returning a state consumes it.
		 */
		RemoteState adjust_volume(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState connection_response(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState init(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState pause(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState unpause(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState retry_connect(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState set_volume(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState skip(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState skip_no_limit(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState sqs_not_ready(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState sqs_ready(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState start(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
		
		RemoteState stop(final RemoteState state, final RemoteEvent trigger) {
			return null;
		}
	}

	/**
	 * Initial state: only init is handled, moving straight to STOPPED without calling any action.
	 */
	private final class FRESH extends RemoteBehaviorDelegate {
		@Override
		RemoteState init(final RemoteState state, final RemoteEvent trigger) {
			return to_STOPPED(state).edited();
		}
	}

	/**
	 * Handles stop while started, before the substates see the event.
	 */
	private final class STARTED_ShortCircuit extends RemoteBehaviorDelegate {
		@Override
		RemoteState stop(final RemoteState state, final RemoteEvent trigger) {
			// disconnect and clearState get both the old STARTED state and the STOPPED editor, and
			// both run before edited() produces the result.
			final RemoteState.Editor editorState = to_STOPPED(state);
			action.disconnect(state, editorState, trigger);
			action.clearState(state, editorState, trigger);
			return editorState.edited();
		}
	}
	
	/**
	 * Ignores connection responses whose request id is not the current one.
	 */
	private final class SQS_ShortCircuit extends STARTED {
		@Override
		RemoteState connection_response(final RemoteState state, final RemoteEvent trigger) {
			final IResponse response = trigger.getConnectionResponse();
			
			// E.g. state requestId 5 and a response carrying 4: the response belongs to an earlier
			// attempt and is dropped; equal ids fall through to null so the connection handler
			// sees it.
			if (state.getRequestId() != response.getRequestId()) {
				Development.trace(tag(), String.format("Ignoring stale connection response (%s): %s", response.getRequestId(), response));
				return state; // swallow event
			}
			
			return null; // not stale, allow parents or children to react
		}
	}

	/**
	 * Marker for the state hierarchy; it and the other empty abstract classes override nothing.
	 */
	private abstract class STARTED extends RemoteBehaviorDelegate { }
	
	private abstract class SQS extends STARTED { }
	
	private final class CONNECTING extends SQS {
		@Override
		RemoteState connection_response(final RemoteState state, final RemoteEvent trigger) {
			// On success the SQS branch moves to CONNECTED, the action finishes the connection,
			// and sqs_ready is fired, which NOT_READY turns into READY; on failure the branch
			// moves to CONNECTION_RETRY and retry_connect is scheduled after connectionRetryDelay
			// on the state's timer.
			final RemoteState.Editor editorState;
			final IResponse sqsConnect = trigger.getConnectionResponse();
			if (sqsConnect.isSuccess()) {
				editorState = to_CONNECTED(state);
				action.finishConnectCommandQueue(state, editorState, trigger);
				EventUtil.fireEvent(RemoteEvent.sqs_ready(), state, trigger, bus, tag()); // tell outsider it's ready
			}
			else {
				editorState = to_CONNECTION_RETRY(state);
				EventUtil.fireEventLater(RemoteEvent.retry_connect(), connectionRetryDelay, state.getTimerOwner(), state, trigger, bus, state.getTimer(), tag()); // retry later
			}
			
			return editorState.edited();
		}
	}

	/**
	 * Adds no reactions of its own, so connection events reaching it stay unhandled here.
	 */
	private final class CONNECTED extends SQS { }
	
	private final class CONNECTION_RETRY extends SQS {
		@Override
		RemoteState retry_connect(final RemoteState state, final RemoteEvent trigger) {
			// Goes back to CONNECTING and asks the action to connect again; that attempt's
			// response returns to CONNECTING.connection_response, closing the retry loop.
			final RemoteState.Editor editorState = to_CONNECTING(state);
			action.connectCommandQueue(state, editorState, trigger); // retry connection
			return editorState.edited();
		}
	}

	private abstract class COMMAND_CHANNEL extends STARTED { }
	
	/**
	 * Commands arriving before the channel is ready are traced and consumed as no-ops, and only
	 * sqs_ready changes the substate; set_volume and adjust_volume are not overridden here, so
	 * they stay unhandled.
	 */
	private final class NOT_READY extends COMMAND_CHANNEL {
		@Override
		RemoteState pause(final RemoteState state, final RemoteEvent trigger) {
			Development.trace(TAG, "pause called in NOT_READY state.");
			return state; // forget it
		}
		
		@Override
		RemoteState unpause(final RemoteState state, final RemoteEvent trigger) {
			Development.trace(TAG, "unpause called in NOT_READY state.");
			return state; // forget it
		}
		
		@Override
		RemoteState skip(final RemoteState state, final RemoteEvent trigger) {
			Development.trace(TAG, "skip called in NOT_READY state.");
			return state; // forget it
		}
		
		@Override
		RemoteState skip_no_limit(final RemoteState state, final RemoteEvent trigger) {
			Development.trace(TAG, "skip_no_limit called in NOT_READY state.");
			return state; // forget it
		}
		
		@Override
		RemoteState sqs_ready(final RemoteState state, final RemoteEvent trigger) {
			return to_READY(state).edited();
		}
	}

	/**
	 * Each command gets a transitionless editor and is passed to the matching action method;
	 * sqs_not_ready drops back to NOT_READY while the SQS branch is kept.
	 */
	private final class READY extends COMMAND_CHANNEL {
		@Override
		RemoteState set_volume(final RemoteState state, final RemoteEvent trigger) {
			final RemoteState.Editor editorState = to_transitionlessEdit(state);
			action.setVolume(state, editorState, trigger);
			return editorState.edited();
		}
		
		@Override
		RemoteState adjust_volume(final RemoteState state, final RemoteEvent trigger) {
			final RemoteState.Editor editorState = to_transitionlessEdit(state);
			action.adjustVolume(state, editorState, trigger);
			return editorState.edited();
		}
		
		@Override
		RemoteState pause(final RemoteState state, final RemoteEvent trigger) {
			final RemoteState.Editor editorState = to_transitionlessEdit(state);
			action.pause(state, editorState, trigger);
			return editorState.edited();
		}
		
		@Override
		RemoteState unpause(final RemoteState state, final RemoteEvent trigger) {
			final RemoteState.Editor editorState = to_transitionlessEdit(state);
			action.unpause(state, editorState, trigger);
			return editorState.edited();
		}
		
		@Override
		RemoteState skip(final RemoteState state, final RemoteEvent trigger) {
			final RemoteState.Editor editorState = to_transitionlessEdit(state);
			action.skip(state, editorState, trigger);
			return editorState.edited();
		}
		
		@Override
		RemoteState skip_no_limit(final RemoteState state, final RemoteEvent trigger) {
			final RemoteState.Editor editorState = to_transitionlessEdit(state);
			action.skipNoLimit(state, editorState, trigger);
			return editorState.edited();
		}
		
		@Override
		RemoteState sqs_not_ready(final RemoteState state, final RemoteEvent trigger) {
			return to_NOT_READY(state).edited();
		}
	}

	/**
	 * start enters STARTED with CONNECTING and NOT_READY and begins the connection; late
	 * connection responses, pending retry_connect timers and a repeated stop are consumed without
	 * effect.
	 */
	private final class STOPPED extends RemoteBehaviorDelegate {
		@Override
		RemoteState start(final RemoteState state, final RemoteEvent trigger) {
			final RemoteState.Editor editorState = to_STARTED(state);
			action.connectCommandQueue(state, editorState, trigger); // connect
			return editorState.edited();
		}
		
		@Override
		RemoteState connection_response(final RemoteState state, final RemoteEvent trigger) {
			return state; // forget it
		}
		
		@Override
		RemoteState retry_connect(final RemoteState state, final RemoteEvent trigger) {
			return state; // forget it
		}
		
		@Override
		RemoteState stop(final RemoteState state, final RemoteEvent trigger) {
			return state; // forget it
		}
	}
	
}
