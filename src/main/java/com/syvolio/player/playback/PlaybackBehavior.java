/*
 * Drives the rotation and interrupt players as a hierarchical state machine whose current position
 * is a StateTree held in an immutable PlaybackState. From FRESH the tree goes to NOT_PLAYING, and
 * then to PLAYING, whose three branches are ROTATION_A, ROTATION_B and SCHEDULED, each holding
 * exactly one basic state. getEventHandler rebuilds a composite of delegate objects from the
 * current tree: one delegate per branch state, wrapped in short-circuit delegates for the whole
 * PLAYING state and for each rotation branch. Each delegate turns an event into a new state
 * through an Editor obtained from prototypeNew, commands the shared player manager, and fires
 * follow-up events on the bus. pollCondition derives condition events from the player manager, the
 * media queue and the tree.
 */
package com.syvolio.player.playback;

import com.syvolio.client.Behavior;
import com.syvolio.client.Bus;
import com.syvolio.client.CompositeEventHandler;
import com.syvolio.client.StateTree;
import com.syvolio.client.logging.Development;
import com.syvolio.player.EventAttribute;
import com.syvolio.player.WhichPlayer;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.MediaQueueEvent;
import com.syvolio.player.content.ScheduleEvent;
import com.syvolio.player.system.InformationalEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static com.syvolio.client.EventUtil.fireEvent;
import static com.syvolio.player.playback.PlaybackEventName.*;
import static com.syvolio.player.playback.PlaybackStateName.*;

/**
 * Playback state machine driving the rotation and interrupt players.
 * 
 * @param <MediaType>  the runtime type of the media.
 */
public class PlaybackBehavior<MediaType extends IMedia>
	extends Behavior<PlaybackStateName, PlaybackState<MediaType>, PlaybackEventName, PlaybackEvent>
{
    /***************************************************************************/
    /*                                                                         */
    /*                             State Constructors                          */
    /*                                                                         */
    /***************************************************************************/
    
    private PlaybackState<MediaType>.Editor to_NOT_PLAYING(final PlaybackState<MediaType> state)
    {
	// The tree becomes the bare NOT_PLAYING leaf, which discards all three PLAYING branches along
	// with their substates.
	return state.prototypeNew(
	    new StateTree<PlaybackStateName>(NOT_PLAYING));
    }

    /**
     * Builds the complete PLAYING tree with its children in the order ROTATION_A, ROTATION_B,
     * SCHEDULED. Only rotation A's substate varies. Rotation B always starts in AWAITING_NEXT and
     * the scheduled branch always starts in SCHEDULED_AWAITING_NEXT.
     */
    private PlaybackState<MediaType>.Editor inPlaying(
	final PlaybackState<MediaType> state,
	final PlaybackStateName rotationABasicState)
    {
	final PlaybackStateName[] scheduledStates =
	new PlaybackStateName[] { SCHEDULED, SCHEDULED_AWAITING_NEXT };
	final PlaybackStateName[] rotationAStates =
	new PlaybackStateName[] { ROTATION_A, rotationABasicState };
	final PlaybackStateName[] rotationBStates =
	new PlaybackStateName[] { ROTATION_B, AWAITING_NEXT };

	return
	    state.prototypeNew(
		new StateTree<PlaybackStateName>
		(
		    PLAYING,
		    new StateTree<PlaybackStateName>(rotationAStates),
		    new StateTree<PlaybackStateName>(rotationBStates),
		    new StateTree<PlaybackStateName>(scheduledStates)
		));
    }

    /**
     * Used when the first queued item is sent to ROTATION_A, so rotation A starts in
     * PLAY_REQUESTED.
     */
    private PlaybackState<MediaType>.Editor to_PLAYING(final PlaybackState<MediaType> state)
    {
	return inPlaying(state, PLAY_REQUESTED);
    }
    
    /**
     * Used when play starts on an empty queue, so rotation A waits for the queue while B stays in
     * AWAITING_NEXT.
     */
    private PlaybackState<MediaType>.Editor to_WAITING_ON_QUEUE(final PlaybackState<MediaType> state)
    {
	return inPlaying(state, WAITING_ON_QUEUE);
    }

    /**
     * True when the named branch's single substate contains basicState. Callers use this test to
     * hand back the incoming state, or an editor with no new tree, instead of building an
     * identical tree.
     */
    private boolean isAlready(
	final PlaybackState<MediaType> state,
	final PlaybackStateName branch,
	final PlaybackStateName basicState)
    {
	return state.getStateTree().branch(branch).onlySubstate().containsState(basicState);
    }

    /**
     * Two-argument form that always looks in the SCHEDULED branch, so callers pass only scheduled
     * basic states such as SCHEDULED_PLAYING.
     */
    private boolean isAlready(
	final PlaybackState<MediaType> state,
	final PlaybackStateName basicState)
    {
	final StateTree<PlaybackStateName> scheduledTree = state.getStateTree().branch(SCHEDULED);
	return scheduledTree.onlySubstate().containsState(basicState);
    }

    /**
     * Replaces one rotation branch and keeps the other two subtrees as they are. Example: with
     * branch ROTATION_B and basicState IN_PLAY, newBranch is [ROTATION_B, IN_PLAY], which holds no
     * ROTATION_A. The ternary below therefore takes its second arm and produces PLAYING(old A
     * subtree, new B subtree, scheduled), so the child order A, B, SCHEDULED built by inPlaying is
     * preserved.
     */
    private PlaybackState<MediaType>.Editor inRotation(
	final PlaybackState<MediaType> state,
	final PlaybackStateName branch,
	final PlaybackStateName basicState)
    {
	final StateTree<PlaybackStateName> stateTree = state.getStateTree();
	final StateTree<PlaybackStateName> scheduled = stateTree.branch(SCHEDULED);
	// opposite throws for anything other than ROTATION_A or ROTATION_B, so branch must be one of
	// the two rotation names.
	final StateTree<PlaybackStateName> oppositeBranch = stateTree.branch(opposite(branch));
	final StateTree<PlaybackStateName> newBranch =
	    new StateTree<PlaybackStateName>(new PlaybackStateName[] { branch, basicState });

	// The test checks which rotation is being replaced, so the new subtree takes that slot and the
	// opposite subtree fills the other one.
	final PlaybackState<MediaType>.Editor editor =
	    newBranch.containsState(ROTATION_A) ?
	    state.prototypeNew(
		new StateTree<PlaybackStateName>(
		    PLAYING,
		    newBranch,
		    oppositeBranch,
		    scheduled)) :
	    state.prototypeNew(
		new StateTree<PlaybackStateName>(
		    PLAYING,
		    oppositeBranch,
		    newBranch,
		    scheduled));

	return editor;
    }

    private PlaybackState<MediaType>.Editor to_IN_PLAY(
	final PlaybackState<MediaType> state,
	final PlaybackStateName branch)
    {
	return inRotation(state, branch, IN_PLAY);
    }

    private PlaybackState<MediaType>.Editor to_AWAITING_NEXT(
	final PlaybackState<MediaType> state,
	final PlaybackStateName branch)
    {
	return inRotation(state, branch, AWAITING_NEXT);
    }

    private PlaybackState<MediaType>.Editor to_FADING_IN(
	final PlaybackState<MediaType> state,
	final PlaybackStateName branch)
    {
	return inRotation(state, branch, FADING_IN);
    }

    private PlaybackState<MediaType>.Editor to_PLAY_REQUESTED(
	final PlaybackState<MediaType> state,
	final PlaybackStateName branch)
    {
	return inRotation(state, branch, PLAY_REQUESTED);
    }

    /**
     * Counterpart of inRotation for the SCHEDULED branch: both rotation subtrees are carried over
     * unchanged and only the scheduled substate is replaced.
     */
    private PlaybackState<MediaType>.Editor inScheduled(
	final PlaybackState<MediaType> state,
	final PlaybackStateName basicState)
    {
	final StateTree<PlaybackStateName> stateTree = state.getStateTree();
	final StateTree<PlaybackStateName> rotationA = stateTree.branch(ROTATION_A);
	final StateTree<PlaybackStateName> rotationB = stateTree.branch(ROTATION_B);
	final StateTree<PlaybackStateName> newBranch =
	    new StateTree<PlaybackStateName>(new PlaybackStateName[] { SCHEDULED, basicState });

	return state.prototypeNew(
		new StateTree<PlaybackStateName>(
		    PLAYING,
		    rotationA,
		    rotationB,
		    newBranch));
    }

    private PlaybackState<MediaType>.Editor to_SCHEDULED_AWAITING_NEXT(final PlaybackState<MediaType> state)
    {
	return inScheduled(state, SCHEDULED_AWAITING_NEXT);
    }

    private PlaybackState<MediaType>.Editor to_SCHEDULED_PLAYING(final PlaybackState<MediaType> state)
    {
	return inScheduled(state, SCHEDULED_PLAYING);
    }

    /**
     * Editor with no new tree. It is chosen where isAlready shows the tree is already in the
     * target state, so only the editor's other fields, such as hasPlayed, unpaused state or
     * rotation media, change.
     */
    private PlaybackState<MediaType>.Editor to_transitionlessEdit(final PlaybackState<MediaType> state)
    {
	return state.prototypeNew();
    }


    /**
     * Builds a new composite for the given state on each call. The delegates chosen depend only on
     * the tree's top name and, under PLAYING, on each branch's substate, so the handler set has to
     * be rebuilt whenever the tree changes.
     */
    @Override
    protected EventHandler<PlaybackState<MediaType>, PlaybackEvent> getEventHandler(
	final PlaybackState<MediaType> state)
    {
	final StateTree<PlaybackStateName> stateTree = state.getStateTree();
	final CompositeEventHandler<
	PlaybackState<MediaType>, PlaybackEvent>
	handler = new CompositeEventHandler<>();

	// FRESH and NOT_PLAYING each get a single delegate; any other top name apart from PLAYING
	// yields an empty composite.
	switch (stateTree.topName())
	{
	case PLAYING:
	    // PLAYING_ShortCircuit wraps everything else. Per its skip comment, a non-null result
	    // there consumes the event before the branch delegates see it, and null lets the event
	    // through.
	    handler.beginShortCircuiting(new PLAYING_ShortCircuit());

	    // The scheduled group and the two rotation groups are collected together inside this And
	    // block, each with its own short-circuit wrapper.
	    handler.beginAnd();

	    handler.beginShortCircuiting(new SCHEDULED_ShortCircuit());
	    // Picks the delegate for the scheduled substate. Every scheduled state delegate extends
	    // SCHEDULED_Common, so interrupt, skip and player reports on the INTERRUPT player are
	    // handled whatever that substate is.
	    switch ((PlaybackStateName) stateTree.branch(SCHEDULED).onlySubstate().topName())
	    {
	    case SCHEDULED_AWAITING_NEXT:
		handler.handle(new SCHEDULED_AWAITING_NEXT());
		break;
	    case SCHEDULED_PLAYING:
		handler.handle(new SCHEDULED_PLAYING());
		break;
	    case SCHEDULED_PLAY_REQUESTED:
		handler.handle(new SCHEDULED_PLAY_REQUESTED());
	    default:
		break;
	    }
	    handler.endShortCircuiting();

	    // The loop body runs once for ROTATION_A and then once for ROTATION_B. Each rotation gets
	    // a ROTATION_ShortCircuit, which catches player_error for that branch's player before the
	    // substate delegate sees it.
	    for (StateTree branchTree : Arrays.asList(stateTree.branch(ROTATION_A), stateTree.branch(ROTATION_B)))
	    {
		final PlaybackStateName branch = (PlaybackStateName) branchTree.topName();
		handler.beginShortCircuiting(new ROTATION_ShortCircuit(branch));

		// Maps the branch's substate name to the delegate class of the same name, passing the
		// branch so the delegate acts on the matching player. An unlisted substate gets no
		// delegate, and only the short-circuit wrapper remains for that branch.
		switch ((PlaybackStateName) branchTree.onlySubstate().topName())
		{
		case AWAITING_NEXT:
		    handler.handle(new AWAITING_NEXT(branch));
		    break;
		case FADING_IN:
		    handler.handle(new FADING_IN(branch));
		    break;
		case FADING_OUT:
		    handler.handle(new FADING_OUT(branch));
		    break;
		case IN_PLAY:
		    handler.handle(new IN_PLAY(branch));
		    break;
		case PLAYING_REMAINDER:
		    handler.handle(new PLAYING_REMAINDER(branch));
		    break;
		case PLAY_REQUESTED:
		    handler.handle(new PLAY_REQUESTED(branch));
		    break;
		case WAITING_ON_QUEUE:
		    handler.handle(new WAITING_ON_QUEUE(branch));
		    break;
		default:
		    break;
		}
		handler.endShortCircuiting();
	    }
	    handler.endAnd();

	    handler.endShortCircuiting();

	    break;
	case FRESH:
	    handler.handle(new FRESH());
	    break;
	case NOT_PLAYING:
	    handler.handle(new NOT_PLAYING());
	    break;
	default:
	    break;
	}

	return handler;
    }

    /***************************************************************************/
    /*                                                                         */
    /*                           Actions And Conditions                        */
    /*                                                                         */
    /***************************************************************************/

    private void doActionRequestPlay(
	final PlaybackState<MediaType> beginState,
	final PlaybackState<MediaType>.Editor afterState,
	final PlaybackEvent enablingEvent,
	final WhichPlayer whichPlayer,
	final MediaType media)
    {
	// Order matters here: the player is told to play first, then the queue is told an item was
	// consumed, then listeners are informed, and finally the media is recorded on the editor that
	// the caller will turn into the next state.
	beginState.getPlayerManager().play(whichPlayer, media);

	// Events are fired against beginState, the state before the transition, because afterState is
	// still an editor that has not been built.
	fireEvent(
	    MediaQueueEvent.consume(),
	    beginState, enablingEvent, bus, tag());

	// Items whose metadata type is "silence" are played, but no play_requested informational event
	// is sent for them.
	if (!"silence".equals(media.getMetadata().getType()))
	{
	    fireEvent(
		InformationalEvent.play_requested(media.getMetadata()),
		beginState, enablingEvent, bus, tag());
	}
	
	// Rotation media is remembered so that doSkipFromScheduled and the scheduled handlers can
	// announce it again when rotation resumes after an interrupt.
	afterState.setRotationMedia(media.getMetadata());
    }

    /**
     * Starts the interrupt media carried in the event's MEDIA attribute on the INTERRUPT player
     * and announces it, then moves the scheduled branch to newMidname. The incoming state is
     * returned as is when the branch is already there.
     */
    private PlaybackState<MediaType> doInterruptScheduled(
	final PlaybackState<MediaType> state,
	final PlaybackEvent event,
	final PlaybackStateName newMidname)
    {
	// The cast is unchecked, so an event whose MEDIA attribute is not a MediaType fails later, at
	// the first use of that value as MediaType.
	final MediaType media = (MediaType) event.get(EventAttribute.MEDIA);
	state.getPlayerManager().play(WhichPlayer.INTERRUPT, media);

	fireEvent(
	    InformationalEvent.play_requested(media.getMetadata()),
	    state, event, bus, tag());
	if (isAlready(state, newMidname))
	{
	    return state;
	}
	return inScheduled(state, newMidname).edited();
    }

    /**
     * Abandons the interrupt and brings rotation back. The INTERRUPT player is stopped, the
     * rotation players are unpaused if a paused state was saved, the rotation media is announced
     * again, and both rotation players fade in.
     */
    private PlaybackState<MediaType> doSkipFromScheduled(
	final PlaybackState<MediaType> state,
	final PlaybackEvent event,
	final PlaybackStateName afterPlayState)
    {
	final INativePlayerManager<MediaType> playerManager = state.getPlayerManager();

	final PlaybackState.Editor editor;
	if (isAlready(state, afterPlayState))
	{
	    editor = to_transitionlessEdit(state);
	}
	else
	{
	    editor = inScheduled(state, afterPlayState);
	}

	playerManager.stop(WhichPlayer.INTERRUPT);
	// The saved paused state is cleared once it has been used for unpausing, so a later
	// player_playing on the interrupt player saves a fresh one (see SCHEDULED_PLAY_REQUESTED).
	if (state.getUnpausedState() != null)
	{
	    playerManager.unpause(state.getUnpausedState());
	    editor.setUnpausedState(null);
	}
	final IMediaMetadata media = state.getRotationMedia();
	if ( (media != null) && (!"silence".equals(media.getType())))
	{
	    fireEvent(
		InformationalEvent.play_requested(media),
		state, event, bus, tag());
	}
	playerManager.fadeIn(WhichPlayer.ROTATION_A, WhichPlayer.ROTATION_B);
	return editor.edited();
    }

    /**
     * Moves a rotation branch to basicState. When skip is true the branch's player is first set to
     * volume off and then stopped; the volume goes off before the stop call.
     */
    private PlaybackState<MediaType>.Editor doSkipTo(
	final PlaybackState<MediaType> state,
	final PlaybackStateName branch,
	final PlaybackStateName basicState,
	final boolean skip)
    {
	if (skip)
	{
	    state.getPlayerManager().volumeOff(branchPlayer(branch));
	    state.getPlayerManager().stop(branchPlayer(branch));
	}
	if (isAlready(state, branch, basicState))
	{
	    return to_transitionlessEdit(state);
	}
	return inRotation(state, branch, basicState);
    }

    /**
     * Handles a player_ending report for one rotation branch. If the queue already holds a next
     * item, the branch fades out and an in_fading_out event naming this branch is fired so the
     * other branch can start that item. Otherwise the branch plays out its remainder. The result
     * is null when the event does not concern this branch's player.
     */
    private PlaybackState<MediaType> doConditionEnding(
	final PlaybackState<MediaType> state,
	final PlaybackEvent enablingEvent,
	final PlaybackStateName branch)
    {
	if (enablingEvent.affectsPlayer(branchPlayer(branch)))
	{
	    if (state.getMediaQueue().hasNext())
	    {
		state.getPlayerManager().fadeOut(branchPlayer(branch));
		// Example: if ROTATION_A is ending and the queue is not empty, the event carries the set
		// {ROTATION_A}. An AWAITING_NEXT delegate on ROTATION_B reacts to that set as its opposite
		// branch fading out.
		fireEvent(
		    PlaybackEvent.in_fading_out(Collections.singleton(branch)),
		    state, enablingEvent, bus, tag());
		if (isAlready(state, branch, FADING_OUT))
		{
		    return state;
		}
		return
		    inRotation(state, branch, FADING_OUT)
		    .edited();
	    }
	    if (isAlready(state, branch, PLAYING_REMAINDER))
	    {
		return state;
	    }
	    return
		inRotation(state, branch, PLAYING_REMAINDER)
		.edited();
	}
	return null;
    }

    /**
     * Called when a rotation branch's track is over, skipped or failed. If the queue yields an
     * item, the item is requested on this branch's player. If not, the branch waits, and the
     * choice of waiting state keeps the two branches apart: one in WAITING_ON_QUEUE and the other
     * in AWAITING_NEXT.
     */
    private PlaybackState<MediaType> doConditionSkipOrEnded(
	final PlaybackState<MediaType> state,
	final PlaybackEvent enablingEvent,
	final PlaybackStateName branch,
	final boolean skip)
    {
	// getNext may return null, meaning there is nothing to play. That is the case the two else
	// branches below handle.
	final MediaType media = state.getMediaQueue().getNext();
	final PlaybackState<MediaType>.Editor editor;
	if (media != null)
	{
	    if (isAlready(state, branch, PLAY_REQUESTED))
	    {
		editor = to_transitionlessEdit(state);
	    }
	    else
	    {
		editor = to_PLAY_REQUESTED(state, branch);
	    }
	    doActionRequestPlay(
	    	state, editor, enablingEvent, branchPlayer(branch), media);
	}
	else if (state.getStateTree().branch(opposite(branch)).containsState(WAITING_ON_QUEUE))
	{
	    editor = doSkipTo(state, branch, AWAITING_NEXT, skip);
	}
	else
	{
	    // With skip true, doSkipTo stops the branch's player before the branch parks in
	    // WAITING_ON_QUEUE. With skip false, as after an end or error, the player is left alone.
	    editor = doSkipTo(state, branch, WAITING_ON_QUEUE, skip);
	}
	return editor.edited();
    }

    @Override
    protected PlaybackEvent checkCondition(
	final PlaybackState<MediaType> state,
	final PlaybackEventName conditionName)
    {
	return pollCondition(state, conditionName);
    }

    /**
     * Derives a condition event from current state, or returns null when the condition does not
     * hold. Every name listed in conditionNames needs a case here, because any other name reaches
     * the default branch and throws.
     */
    private PlaybackEvent pollCondition(
	final PlaybackState<MediaType> state,
	final PlaybackEventName conditionName)
    {
	switch (conditionName)
	{
	// Polling never reports faded_in, play_request_timed_out or player_error. The delegates that
	// handle them only act when such events come from outside this method.
	case faded_in:
	    return null;
	case in_fading_out:
	    {
		// Collects every rotation branch whose substate is FADING_OUT. For example, A in
		// FADING_OUT and B in PLAY_REQUESTED gives {ROTATION_A}. The result is null only when
		// neither branch is fading out.
		final Set<PlaybackStateName> branches = new HashSet<>();
		if (state.getStateTree().hasState(PLAYING, new PlaybackStateName[] { ROTATION_A, FADING_OUT }))
		{
		    branches.add(ROTATION_A);
		}
		if (state.getStateTree().hasState(PLAYING, new PlaybackStateName[] { ROTATION_B, FADING_OUT }))
		{
		    branches.add(ROTATION_B);
		}
		return branches.isEmpty() ? null : PlaybackEvent.in_fading_out(branches);
	    }
	case next_song:
	    if (state.getMediaQueue().hasNext())
	    {
		return PlaybackEvent.next_song();
	    }
	    return null;
	case play_request_timed_out:
	    return null;
	case player_ended:
	    {
		// Each of the four player_* conditions below asks the player manager about every
		// WhichPlayer value and reports all the players that match, so one event can name several
		// players at once.
		final Set<WhichPlayer> whichPlayers = new HashSet<>();
		for (WhichPlayer whichPlayer : WhichPlayer.values())
		{
		    if (state.getPlayerManager().isEnded(whichPlayer))
		    {
			whichPlayers.add(whichPlayer);
		    }
		}
		return whichPlayers.isEmpty() ? null : PlaybackEvent.player_ended(whichPlayers);
	    }
	case player_ending:
	    {
		final Set<WhichPlayer> whichPlayers = new HashSet<>();
		for (WhichPlayer whichPlayer : WhichPlayer.values())
		{
		    if (state.getPlayerManager().isEnding(whichPlayer))
		    {
			whichPlayers.add(whichPlayer);
		    }
		}
		return whichPlayers.isEmpty() ? null : PlaybackEvent.player_ending(whichPlayers);
	    }
	case player_error:
	    return null;
	case player_playing:
	    {
		final Set<WhichPlayer> whichPlayers = new HashSet<>();
		for (WhichPlayer whichPlayer : WhichPlayer.values())
		{
		    if (state.getPlayerManager().isPlaying(whichPlayer))
		    {
			whichPlayers.add(whichPlayer);
		    }
		}
		return whichPlayers.isEmpty() ? null : PlaybackEvent.player_playing(whichPlayers);
	    }
	case player_stopped:
	    {
		final Set<WhichPlayer> whichPlayers = new HashSet<>();
		for (WhichPlayer whichPlayer : WhichPlayer.values())
		{
		    if (state.getPlayerManager().isStopped(whichPlayer))
		    {
			whichPlayers.add(whichPlayer);
		    }
		}
		return whichPlayers.isEmpty() ? null : PlaybackEvent.player_stopped(whichPlayers);
	    }
	case waiting_on_queue:
	    // hasPlayed becomes true only when a rotation player reports playing after a request. stop
	    // and XXX_reset_has_played clear it, so this condition is not raised before anything has
	    // played.
	    if (!state.hasPlayed())
	    {
		return null;
	    }
	    if (state.getMediaQueue().hasNext())
	    {
		return null;
	    }
	    // Both pairings must be checked because either rotation may be the one left in
	    // WAITING_ON_QUEUE. Example: A in WAITING_ON_QUEUE and B in AWAITING_NEXT meets the first
	    // pair, and the condition fires only if the scheduled branch is also idle in
	    // SCHEDULED_AWAITING_NEXT.
	    if
		(
		    (
			state.getStateTree().hasState(PLAYING, new PlaybackStateName[] { ROTATION_A, WAITING_ON_QUEUE })
			&&
			state.getStateTree().hasState(PLAYING, new PlaybackStateName[] { ROTATION_B, AWAITING_NEXT })
		    )
		    ||
		    (
			state.getStateTree().hasState(PLAYING, new PlaybackStateName[] { ROTATION_A, AWAITING_NEXT })
			&&
			state.getStateTree().hasState(PLAYING, new PlaybackStateName[] { ROTATION_B, WAITING_ON_QUEUE })
		    )
		)
	    {
		if (state.getStateTree().hasState(PLAYING, new PlaybackStateName[] { SCHEDULED, SCHEDULED_AWAITING_NEXT }))
		{
		    return PlaybackEvent.waiting_on_queue();
		}
	    }
	    return null;
	default:
	    throw new UnsupportedOperationException(String.format("Unknown condition: %s.", conditionName));
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                               Utilities                                 */
    /*                                                                         */
    /***************************************************************************/

    private PlaybackStateName opposite(final PlaybackStateName state)
    {
	// Only the two rotation branches have an opposite. Passing SCHEDULED or any other name throws,
	// which is why inRotation and the ROTATION delegates use it only with ROTATION_A or
	// ROTATION_B.
	switch (state)
	{
	case ROTATION_A:
	    return ROTATION_B;
	case ROTATION_B:
	    return ROTATION_A;
	default:
	    throw new UnsupportedOperationException(String.format("State has no opposite: %s", state));
	}
    }

    private WhichPlayer branchPlayer(final PlaybackStateName branch)
    {
	// Maps a tree branch name to the player it drives; the SCHEDULED branch controls the INTERRUPT
	// player.
	switch (branch)
	{
	case ROTATION_A:
	    return WhichPlayer.ROTATION_A;
	case ROTATION_B:
	    return WhichPlayer.ROTATION_B;
	case SCHEDULED:
	    return WhichPlayer.INTERRUPT;
	default:
	    throw new UnsupportedOperationException(String.format("Unexpected branch: %s", branch));
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                SUSPENSION                               */
    /*                                                                         */
    /***************************************************************************/

    private boolean suspended;

    /**
     * Only sets a flag. The effect comes from isSuspended and ignoreEventWhileSuspended, which the
     * base Behavior consults.
     */
    public void suspend()
    {
	this.suspended = true;
    }

    public void resume()
    {
	this.suspended = false;
    }

    @Override
    protected boolean isSuspended()
    {
	return this.suspended;
    }

    @Override
    protected boolean ignoreEventWhileSuspended(final PlaybackEvent event)
    {
	// The six named events are never ignored. Any other event name is ignored unless its position
	// in PlaybackEventName matches the exception below, so reordering that enum changes which
	// events survive suspension.
	switch (event.getName())
	{
	case next_song:
	case player_ended:
	case player_ending:
	case player_error:
	case player_playing:
	case player_stopped:
	    return false;
	default:
	    // the events at ordinals 2 and 6 also pass through while suspended
	    final int ordinal = event.getName().ordinal();
	    return ordinal != 2 && ordinal != 6;
	}
    }
    
    /***************************************************************************/
    /*                                                                         */
    /*                             Delegate Framework                          */
    /*                                                                         */
    /***************************************************************************/

    @Override
    protected PlaybackEventName[] conditionNames()
    {
	// These are the names that checkCondition is polled for. Each must have a case in
	// pollCondition.
	return new PlaybackEventName[]
	    {
		player_playing,
		player_ending,
		player_ended,
		player_stopped,
		player_error,
		faded_in,
		in_fading_out,
		play_request_timed_out,
		next_song,
		waiting_on_queue
	    };
    }
    
    /***************************************************************************/
    /*                                                                         */
    /*                                Construction                             */
    /*                                                                         */
    /***************************************************************************/
    
    private Bus bus;

    /**
     * The bus is the target of every fireEvent call made by the delegates, and suspension starts
     * off.
     */
    public PlaybackBehavior(
	final Bus bus)
    {
	super();

	this.bus = bus;
	this.suspended = false;
    }

    @Override
    protected String tag()
    {
	// Fixed tag passed with every fired event and trace message.
	return "PlaybackBehavior";
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                     Transitions                         */
    /*                                                                         */
    /***************************************************************************/
    
    private final class FRESH
	extends PlaybackBehaviorDelegate
    {
	@Override
	final PlaybackState<MediaType> init(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // init on a FRESH tree always moves to NOT_PLAYING, without any player or bus activity.
	    return to_NOT_PLAYING(state).edited();
	}
    }
    
    /***************************************************************************/
    /*                                                                         */
    /*                                    NOT_PLAYING                          */
    /*                                                                         */
    /***************************************************************************/

    private final class NOT_PLAYING
	extends NOT_PLAYING_Idempotent
    {
	@Override
	final PlaybackState<MediaType> play(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The queue, schedule and pause services are started through the bus before the queue is
	    // read, so the first getNext below is made after the start events have been fired.
	    fireEvent(
	    	MediaQueueEvent.start(), state, event, bus, tag());
	    fireEvent(
		ScheduleEvent.start(), state, event, bus, tag());
	    fireEvent(
		PauseEvent.start(), state, event, bus, tag());
	    
	    // If this returns null, the state still enters PLAYING, with rotation A in
	    // WAITING_ON_QUEUE, so a later next_song can start it.
	    final MediaType firstPlay = state.getMediaQueue().getNext();
	    if (firstPlay != null)
	    {
		final PlaybackState.Editor editor = to_PLAYING(state);
		doActionRequestPlay(
		    state, editor, event, WhichPlayer.ROTATION_A, firstPlay);

		return editor.edited();
	    }

	    return to_WAITING_ON_QUEUE(state).edited();
	}

	@Override
	final PlaybackState<MediaType> init(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // A null result here, and any event this class does not override, is turned into the
	    // unchanged state by NOT_PLAYING_Idempotent.call.
	    return null;
	}
    }

    private class NOT_PLAYING_Idempotent
	extends PlaybackBehaviorDelegate
    {
	@Override
	public PlaybackState<MediaType> call(
	    final PlaybackEvent event,
	    final PlaybackState<MediaType> state_)
	{
	    // Ensures a NOT_PLAYING state never answers null: an unhandled event leaves the state as
	    // it was.
	    PlaybackState<MediaType> result = super.call(event, state_);
	    if (result != null)
	    {
		return result;
	    }

	    return state_;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                  PLAYING_Common                         */
    /*                                                                         */
    /***************************************************************************/

    private class PLAYING_Common
	extends PlaybackBehaviorDelegate
    {

    }

    /***************************************************************************/
    /*                                                                         */
    /*                                    PLAYING ShortCircuit                 */
    /*                                                                         */
    /***************************************************************************/

    private final class PLAYING_ShortCircuit
	extends PlaybackBehaviorDelegate
    {
	/**
	 * If the skip limit refuses the skip, the event is consumed here with an unchanged tree and
	 * never reaches the branch handlers. Returning null lets an allowed skip fall through to them.
	 * The count is recorded in the skip history that every copy of the state shares, so it stays
	 * after this editor is dropped.
	 */
	@Override
	final PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The editor is built even when the skip is allowed. recordSkipIfAllowed is called on it
	    // and this editor is dropped, as the method comment says.
	    final PlaybackState.Editor editor = to_transitionlessEdit(state);
	    if (!editor.recordSkipIfAllowed())
	    {
		Development.trace(tag(), "Ignoring skip due to skip limit.");
		return editor.edited();
	    }
	    return null;
	}

	@Override
	final PlaybackState<MediaType> stop(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    final INativePlayerManager<MediaType> playerManager =
		state.getPlayerManager();
	    
	    // The tree is reset and the per-run fields cleared together. hasPlayed false holds back
	    // the waiting_on_queue condition until something plays again.
	    final PlaybackState.Editor editor = to_NOT_PLAYING(state);
	    editor.setRotationMedia(null);
	    editor.setUnpausedState(null);
	    editor.hasPlayed(false);
	    
	    // All players are stopped before the stop events go out, so the queue, schedule and pause
	    // services are notified after playback has already halted.
	    playerManager.stop(WhichPlayer.values());

	    fireEvent(
	    	MediaQueueEvent.stop(), state, event, bus, tag());
	    fireEvent(
		ScheduleEvent.stop(), state, event, bus, tag());
	    fireEvent(
		PauseEvent.stop(), state, event, bus, tag());

	    return editor.edited();
	}

	@Override
	final PlaybackState<MediaType> waiting_on_queue(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The event is passed on to the queue service over the bus and the state is returned
	    // unchanged. Being non-null, it ends handling here.
	    fireEvent(
		MediaQueueEvent.waiting_on_queue(),
		state, event,
		bus, tag());
	    
	    return state;
	}
	
	@Override
	final PlaybackState<MediaType> XXX_reset_has_played(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Clearing hasPlayed re-arms the hasPlayed gate in pollCondition's waiting_on_queue case,
	    // and the skip limit is reset on the shared skip history.
	    final PlaybackState.Editor editor = to_transitionlessEdit(state);
	    editor.hasPlayed(false);
	    editor.resetSkipCount();
	    return editor.edited();
	}

	@Override
	final PlaybackState<MediaType> play(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // A play request while already PLAYING returns the unchanged state, so it is absorbed
	    // before any branch delegate sees it.
	    return state;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                 ROTATION_Common                         */
    /*                                                                         */
    /***************************************************************************/

    private class ROTATION_Common
	extends PLAYING_Common
    {
	/**
	 * The rotation branch this delegate serves. It decides which player's reports are relevant and
	 * which branch is the opposite.
	 */
	protected final PlaybackStateName branch;

	private ROTATION_Common(final PlaybackStateName branch)
	{
	    this.branch = branch;
	}

	@Override
	protected PlaybackState<MediaType> play_request_timed_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Each handler in this class acknowledges reports about its own branch's player by
	    // returning the unchanged state, and returns null for reports about other players so those
	    // go unhandled here.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return state;
	    }
	    return null;
	}

	@Override
	protected PlaybackState<MediaType> player_ended(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return state;
	    }
	    return null;
	}
	
	@Override
	protected PlaybackState<MediaType> player_playing(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return state;
	    }
	    return null;
	}

	@Override
	final protected PlaybackState<MediaType> player_stopped(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return state;
	    }
	    return null;
	}
	
	@Override
	protected PlaybackState<MediaType> next_song(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // next_song is absorbed in every rotation state except WAITING_ON_QUEUE, which overrides
	    // this to start the item.
	    return state;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                 ROTATION_Beginning                      */
    /*                                                                         */
    /***************************************************************************/

    private class ROTATION_Beginning
	extends ROTATION_Common
    {
	private ROTATION_Beginning(final PlaybackStateName branch)
	{
	    super(branch);
	}
	
	@Override
	final PlaybackState<MediaType> in_fading_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // A beginning branch ignores the other branch's fade-out; only AWAITING_NEXT reacts to it.
	    if (event.affectsState(opposite(branch)))
	    {
		return state;
	    }
	    return null;
	}

	@Override
	final PlaybackState<MediaType> player_ending(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The branch's player nearing its end decides between crossfading to the next item and
	    // playing out the remainder.
	    return doConditionEnding(state, event, branch);
	}
	
	@Override
	final PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The current track is silenced and stopped, and the branch parks in AWAITING_NEXT without
	    // taking a queue item itself.
	    return
		doSkipTo(
		    state,
		    branch,
		    AWAITING_NEXT,
		    true)
		.edited();
	}

	@Override
	final PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return
		doSkipTo(
		    state,
		    branch,
		    AWAITING_NEXT,
		    true)
		.edited();
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                 ROTATION_Ending                         */
    /*                                                                         */
    /***************************************************************************/

    private class ROTATION_Ending
	extends ROTATION_Common
    {
	private ROTATION_Ending(final PlaybackStateName branch)
	{
	    super(branch);
	}

	@Override
	final PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // In FADING_OUT or PLAYING_REMAINDER, a skip takes the next item straight onto this
	    // branch's player, or parks the branch after stopping the player if the queue is empty.
	    return
		doConditionSkipOrEnded(state, event, branch, true);
	}
	
	@Override
	final PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return
		doConditionSkipOrEnded(state, event, branch, true);
	}
	
	@Override
	final PlaybackState<MediaType> player_ending(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The ending report was already acted on when the branch entered this state, so later ones
	    // are only acknowledged.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return state;
	    }

	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                               ROTATION_Waiting                          */
    /*                                                                         */
    /***************************************************************************/
    
    private class ROTATION_Waiting
	extends ROTATION_Common
    {
	private ROTATION_Waiting(final PlaybackStateName branch)
	{
	    super(branch);
	}

	@Override
	final PlaybackState<MediaType> player_ending(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // A waiting branch has nothing playing to end, so an ending report for its player changes
	    // nothing.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return state;
	    }
	    
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                 ROTATION_ShortCircuit                   */
    /*                                                                         */
    /***************************************************************************/

    private final class ROTATION_ShortCircuit
	extends PlaybackBehaviorDelegate
    {
	protected final PlaybackStateName branch;

	private ROTATION_ShortCircuit(final PlaybackStateName branch)
	{
	    this.branch = branch;
	}

	@Override
	final PlaybackState<MediaType> player_error(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // An error on this branch's player is handled like the track having ended: skip false
	    // means the failed player is not stopped before the branch moves on.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return
		    doConditionSkipOrEnded(state, event, branch, false);
	    }
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                    PLAY_REQUESTED                       */
    /*                                                                         */
    /***************************************************************************/

    private final class PLAY_REQUESTED
	extends ROTATION_Common
    {
	private PLAY_REQUESTED(final PlaybackStateName branch)
	{
	    super(branch);
	}

	@Override
	final PlaybackState<MediaType> player_ending(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The requested media has not reported playing yet, so an ending report is only
	    // acknowledged.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return state;
	    }
	    return null;
	}
	
	@Override
	final protected PlaybackState<MediaType> player_playing(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		// Polls whether the other branch is fading out right now; the answer chooses between a
		// crossfade and a plain start.
		final PlaybackEvent other =
		    checkCondition(state, in_fading_out);
		final INativePlayerManager<MediaType> playerManager =
		    state.getPlayerManager();

		final PlaybackState.Editor editor;

		// Example: B is requested while A is in FADING_OUT. The poll returns {ROTATION_A}, which
		// is B's opposite, so B starts at volume off, fades in and enters FADING_IN. With no fade
		// in progress, B goes straight to full volume and IN_PLAY.
		if (other != null && other.affectsState(opposite(branch)))
		{
		    playerManager.volumeOff(branchPlayer(branch));
		    playerManager.fadeIn(branchPlayer(branch));

		    if (isAlready(state, branch, FADING_IN))
		    {
			editor = to_transitionlessEdit(state);
		    }
		    else
		    {
			editor = to_FADING_IN(state, branch);
		    }
		}
		else
		{
		    playerManager.fullVolume(branchPlayer(branch));

		    if (isAlready(state, branch, IN_PLAY))
		    {
			editor = to_transitionlessEdit(state);
		    }
		    else
		    {
			editor = to_IN_PLAY(state, branch);
		    }
		}
		
		// Marks that something has actually played, which the waiting_on_queue condition requires.
		editor.hasPlayed(true);
		return editor.edited();
	    }
	    return null;
	}

	@Override
	final PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Skipping a request that has not started playing abandons it: the player is silenced and
	    // stopped, and the branch parks in AWAITING_NEXT.
	    return
		doSkipTo(
		    state, branch, AWAITING_NEXT, true)
		.edited();
	}
	
	@Override
	final PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return
		doSkipTo(
		    state, branch, AWAITING_NEXT, true)
		.edited();
	}

	@Override
	final PlaybackState<MediaType> in_fading_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The other branch fading out is ignored here; this branch already has a request pending.
	    if (event.affectsState(opposite(branch)))
	    {
		return state;
	    }
	    return null;
	}
	
	@Override
	protected final PlaybackState<MediaType> play_request_timed_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // A request that never started is dropped and the branch parks in AWAITING_NEXT. The
	    // player is not stopped, unlike on a skip.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		if (isAlready(state, branch, AWAITING_NEXT))
		{
		    return state;
		}
		return to_AWAITING_NEXT(state, branch).edited();
	    }
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                   FADING_OUT                            */
    /*                                                                         */
    /***************************************************************************/

    private final class FADING_OUT
	extends ROTATION_Ending
    {
	private FADING_OUT(final PlaybackStateName branch)
	{
	    super(branch);
	}

	
	@Override
	final PlaybackState<MediaType> in_fading_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Acknowledges the in_fading_out event this branch caused itself in doConditionEnding.
	    if (event.affectsState(branch))
	    {
		return state;
	    }
	    return null;
	}

	
	@Override
	protected final PlaybackState<MediaType> player_ended(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Once the faded-out track ends, the branch only waits. The other branch has already taken
	    // the next item by reacting to in_fading_out.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		if (isAlready(state, branch, AWAITING_NEXT))
		{
		    return state;
		}
		return to_AWAITING_NEXT(state, branch).edited();
	    }
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                 PLAYING_REMAINDER                       */
    /*                                                                         */
    /***************************************************************************/

    private final class PLAYING_REMAINDER
	extends ROTATION_Ending
    {
	private PLAYING_REMAINDER(final PlaybackStateName branch)
	{
	    super(branch);
	}

	@Override
	protected final PlaybackState<MediaType> player_ended(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The remainder was played because the queue was empty at ending time. When it finishes,
	    // the branch tries the queue again and either plays or parks.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		return
		    doConditionSkipOrEnded(
			state,
			event,
			branch,
			false);
	    }
	    return null;
	}

	@Override
	final PlaybackState<MediaType> in_fading_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsState(opposite(branch)))
	    {
		return state;
	    }
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                     IN_PLAY                             */
    /*                                                                         */
    /***************************************************************************/

    private final class IN_PLAY
	extends ROTATION_Beginning
    {
	/**
	 * Adds nothing to ROTATION_Beginning: a track in normal play ends through player_ending and is
	 * skipped through doSkipTo.
	 */
	private IN_PLAY(final PlaybackStateName branch)
	{
	    super(branch);
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                 AWAITING_NEXT                           */
    /*                                                                         */
    /***************************************************************************/

    private final class AWAITING_NEXT
	extends ROTATION_Waiting
    {
	private AWAITING_NEXT(final PlaybackStateName branch)
	{
	    super(branch);
	}

	@Override
	final PlaybackState<MediaType> in_fading_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Completes the crossfade handoff. When the opposite branch starts fading out, this branch
	    // takes the next queue item onto its own player, and PLAY_REQUESTED.player_playing then
	    // sees the fade and fades this branch in.
	    if (event.affectsState(opposite(branch)))
	    {
		return
		    doConditionSkipOrEnded(state, event, branch, false);
	    }
	    return null;
	}

	@Override
	final PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // A skip while waiting takes the next item, if any, onto this branch's player.
	    return
		doConditionSkipOrEnded(state, event, branch, true);
	}

	@Override
	final PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return
		doConditionSkipOrEnded(state, event, branch, true);
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                 FADING_IN                               */
    /*                                                                         */
    /***************************************************************************/

    private final class FADING_IN
	extends ROTATION_Beginning
    {
	private FADING_IN(final PlaybackStateName branch)
	{
	    super(branch);
	}

	@Override
	final PlaybackState<MediaType> faded_in(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // When the fade-in completes, the branch moves to normal play.
	    if (event.affectsPlayer(branchPlayer(branch)))
	    {
		if (isAlready(state, branch, IN_PLAY))
		{
		    return state;
		}
		return to_IN_PLAY(state, branch).edited();
	    }
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                                WAITING_ON_QUEUE                         */
    /*                                                                         */
    /***************************************************************************/

    private final class WAITING_ON_QUEUE
	extends ROTATION_Waiting
    {
	private WAITING_ON_QUEUE(final PlaybackStateName branch)
	{
	    super(branch);
	}
	
	@Override
	final PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Nothing is playing on this branch, so both skip events leave the state unchanged.
	    return state;
	}
	
	@Override
	final PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return state;
	}

	/**
	 * Relies on next_song being raised only while the queue has an item; see pollCondition. A
	 * null item would fail in doActionRequestPlay.
	 */
	@Override
	protected final PlaybackState<MediaType> next_song(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Passing the item to doActionRequestPlay records it on the editor, sends play to this
	    // branch's player and fires the consume event.
	    final MediaType media = state.getMediaQueue().getNext();
	    final PlaybackState.Editor editor;
	    if (isAlready(state, branch, PLAY_REQUESTED))
	    {
		editor = to_transitionlessEdit(state);
	    }
	    else
	    {
		editor = to_PLAY_REQUESTED(state, branch);
	    }
	    doActionRequestPlay(state, editor, event, branchPlayer(branch), media);
	    
	    return editor.edited();
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                             SCHEDULED_Common                            */
    /*                                                                         */
    /***************************************************************************/

    private class SCHEDULED_Common
	extends PLAYING_Common
    {
	@Override
	final PlaybackState<MediaType> player_error(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // An error on the INTERRUPT player resumes rotation the same way a finished interrupt does
	    // in SCHEDULED_PLAYING: unpause, announce, fade in both rotation players.
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		final INativePlayerManager<MediaType> playerManager =
		    state.getPlayerManager();
		
		final PlaybackState.Editor editor;
		if (isAlready(state, SCHEDULED_AWAITING_NEXT))
		{
		    editor = to_transitionlessEdit(state);
		}
		else
		{
		    editor = to_SCHEDULED_AWAITING_NEXT(state);
		}
		
		if (state.getUnpausedState() != null)
		{
		    playerManager.unpause(state.getUnpausedState());
		    editor.setUnpausedState(null);
		}
		final IMediaMetadata media = state.getRotationMedia();
		if ( (media != null) && (!"silence".equals(media.getType())))
		{
		    fireEvent(
			InformationalEvent.play_requested(media),
			state, event, bus, tag());
		}
		playerManager.fadeIn(WhichPlayer.ROTATION_A, WhichPlayer.ROTATION_B);
		
		return editor.edited();
	    }
	    return null;
	}
	@Override
	protected PlaybackState<MediaType> interrupt(
	    PlaybackState<MediaType> state,
	    PlaybackEvent event)
	{
	    // From any scheduled state other than SCHEDULED_AWAITING_NEXT, a new interrupt starts
	    // directly on the INTERRUPT player. The rotation players are not faded out again.
	    return
		doInterruptScheduled(state, event, SCHEDULED_PLAY_REQUESTED);
	}

	@Override
	protected PlaybackState<MediaType> play_request_timed_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		return state;
	    }
	    return null;
	}

	@Override
	protected PlaybackState<MediaType> player_ended(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		return state;
	    }
	    return null;
	}

	@Override
	protected PlaybackState<MediaType> player_ending(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		return state;
	    }
	    return null;
	}
	@Override
	protected PlaybackState<MediaType> player_playing(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		return state;
	    }
	    return null;
	}

	@Override
	final PlaybackState<MediaType> player_stopped(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		return state;
	    }
	    
	    return null;
	}

	@Override
	protected PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Skipping during an interrupt stops it and resumes rotation instead of advancing the
	    // queue.
	    return
		doSkipFromScheduled(
		    state, event, SCHEDULED_AWAITING_NEXT);
	}
	
	@Override
	protected PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return
		doSkipFromScheduled(
		    state, event, SCHEDULED_AWAITING_NEXT);
	}
	
	@Override
	final PlaybackState<MediaType> next_song(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The scheduled branch absorbs next_song; the rotation branches decide whether to act on
	    // it.
	    return state;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                             SCHEDULED ShortCircuit                      */
    /*                                                                         */
    /***************************************************************************/

    private final class SCHEDULED_ShortCircuit
	extends PlaybackBehaviorDelegate
    {
    }

    /***************************************************************************/
    /*                                                                         */
    /*                               SCHEDULED_PLAY_REQUESTED                  */
    /*                                                                         */
    /***************************************************************************/

    private final class SCHEDULED_PLAY_REQUESTED
	extends SCHEDULED_Common
    {
	@Override
	protected final PlaybackState<MediaType> play_request_timed_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // The interrupt never started, so rotation resumes exactly as after a skip.
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		final PlaybackState.Editor editor;
		if (isAlready(state, SCHEDULED_AWAITING_NEXT))
		{
		    editor = to_transitionlessEdit(state);
		}
		else
		{
		    editor = to_SCHEDULED_AWAITING_NEXT(state);
		}

		if (state.getUnpausedState() != null)
		{
		    state.getPlayerManager().unpause(state.getUnpausedState());
		    editor.setUnpausedState(null);
		}
		final IMediaMetadata media = state.getRotationMedia();
		if ( (media != null) && (!"silence".equals(media.getType())))
		{
		    fireEvent(
			InformationalEvent.play_requested(media),
			state, event, bus, tag());
		}
		state.getPlayerManager().fadeIn(
		    WhichPlayer.ROTATION_A, WhichPlayer.ROTATION_B);
		
		return editor.edited();
	    }
	    return null;
	}

	@Override
	protected final PlaybackState<MediaType> player_ending(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // An ending report on the interrupt before it plays is only acknowledged.
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		return state;
	    }
	    return null;
	}

	@Override
	protected final PlaybackState<MediaType> player_playing(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		final PlaybackState.Editor editor;
		if (isAlready(state, SCHEDULED_PLAYING))
		{
		    editor = to_transitionlessEdit(state);
		}
		else
		{
		    editor = to_SCHEDULED_PLAYING(state);
		}
		
		// The rotation players are paused once the interrupt is audible. The paused state is saved
		// only if none is held, so a second interrupt keeps the first saved value, and the later
		// unpause goes back to the state from before any interrupt.
		final Object pausedState =
		    state.getPlayerManager().pause(WhichPlayer.ROTATION_A, WhichPlayer.ROTATION_B);
		if (state.getUnpausedState() == null)
		{
		    editor.setUnpausedState(pausedState);
		}
		return editor.edited();
	    }
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                               SCHEDULED_PLAYING                         */
    /*                                                                         */
    /***************************************************************************/

    private final class SCHEDULED_PLAYING
	extends SCHEDULED_Common
    {
	@Override
	protected final PlaybackState<MediaType> player_ended(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // When the interrupt finishes, the scheduled branch returns to idle and rotation resumes:
	    // the saved paused state is applied and cleared, the rotation media is announced again,
	    // and both rotation players fade in.
	    if (event.affectsPlayer(branchPlayer(SCHEDULED)))
	    {
		final INativePlayerManager<MediaType> playerManager =
		    state.getPlayerManager();
		
		final PlaybackState.Editor editor;
		if (isAlready(state, SCHEDULED_AWAITING_NEXT))
		{
		    editor = to_transitionlessEdit(state);
		}
		else
		{
		    editor = to_SCHEDULED_AWAITING_NEXT(state);
		}
		
		if (state.getUnpausedState() != null)
		{
		    playerManager.unpause(state.getUnpausedState());
		    editor.setUnpausedState(null);
		}
		final IMediaMetadata media = state.getRotationMedia();
		if ( (media != null) && (!"silence".equals(media.getType())))
		{
		    fireEvent(
			InformationalEvent.play_requested(media),
			state, event, bus, tag());
		}
		playerManager.fadeIn(WhichPlayer.ROTATION_A, WhichPlayer.ROTATION_B);
		
		return editor.edited();
	    }
	    return null;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                               SCHEDULED_AWAITING_NEXT                   */
    /*                                                                         */
    /***************************************************************************/

    private final class SCHEDULED_AWAITING_NEXT
	extends SCHEDULED_Common
    {
	@Override
	protected final PlaybackState<MediaType> interrupt(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // Rotation is faded out before the interrupt is requested. Pausing the rotation players
	    // waits until the interrupt reports playing, in SCHEDULED_PLAY_REQUESTED.
	    state.getPlayerManager().fadeOut(WhichPlayer.ROTATION_A, WhichPlayer.ROTATION_B);
	    
	    return
		doInterruptScheduled(state, event, SCHEDULED_PLAY_REQUESTED);
	}

	@Override
	protected final PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    // With no interrupt active, the scheduled branch returns both skip events unchanged.
	    return state;
	}
	
	@Override
	protected final PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return state;
	}
    }

    /***************************************************************************/
    /*                                                                         */
    /*                           PlaybackBehaviorDelegate                      */
    /*                                                                         */
    /***************************************************************************/

    // Dispatches each event to the method of the same name; unhandled events yield null.
    private class PlaybackBehaviorDelegate
	implements EventHandler<PlaybackState<MediaType>, PlaybackEvent>
    {
	/**
	 * Routes the event by name to the matching method. A name outside this switch throws, so each
	 * new PlaybackEventName needs a case and a default method here.
	 */
	@Override
	public PlaybackState<MediaType> call(
	    final PlaybackEvent event,
	    final PlaybackState<MediaType> state)
	{
	    final PlaybackEventName name = event.getName();
	    final PlaybackState<MediaType> result;
	    switch (name)
	    {
	    case XXX_reset_has_played:
		result = XXX_reset_has_played(state, event);
		break;
	    case faded_in:
		result = faded_in(state, event);
		break;
	    case in_fading_out:
		result = in_fading_out(state, event);
		break;
	    case init:
		result = init(state, event);
		break;
	    case interrupt:
		result = interrupt(state, event);
		break;
	    case next_song:
		result = next_song(state, event);
		break;
	    case play:
		result = play(state, event);
		break;
	    case play_request_timed_out:
		result = play_request_timed_out(state, event);
		break;
	    case player_ended:
		result = player_ended(state, event);
		break;
	    case player_ending:
		result = player_ending(state, event);
		break;
	    case player_error:
		result = player_error(state, event);
		break;
	    case player_playing:
		result = player_playing(state, event);
		break;
	    case player_stopped:
		result = player_stopped(state, event);
		break;
	    case skip:
		result = skip(state, event);
		break;
	    case skip_no_limit:
		result = skip_no_limit(state, event);
		break;
	    case stop:
		result = stop(state, event);
		break;
	    case waiting_on_queue:
		result = waiting_on_queue(state, event);
		break;
	    default:
		throw new UnsupportedOperationException(String.format("Unrecognized event: %s", name));
	    }
	    return result;
	}

	/**
	 * Each default below returns null, the "not handled" answer; state delegates override only the
	 * events they respond to.
	 */
	PlaybackState<MediaType> XXX_reset_has_played(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> faded_in(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> in_fading_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> init(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> interrupt(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> next_song(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> play(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> play_request_timed_out(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> player_ended(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> player_ending(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> player_error(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> player_playing(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> player_stopped(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> skip(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> skip_no_limit(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> stop(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}

	PlaybackState<MediaType> waiting_on_queue(
	    final PlaybackState<MediaType> state,
	    final PlaybackEvent event)
	{
	    return null;
	}
    }
}
