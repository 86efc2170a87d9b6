/*
 * Runs a media queue as an event-driven state machine. Each incoming MediaQueueEvent goes to a
 * handler object chosen from the current state tree, and that handler returns the next state,
 * built through an Editor. While STARTED, two regions run side by side. MEDIA_NEXT fetches the
 * next media URI and then the media over the network, while ON_DECK tracks how full the queue is,
 * with local media and a media cache as fallbacks. Handlers reach each other only by firing events
 * on the bus, some delayed through the timer, and each network request gets a fresh request id so
 * responses to superseded requests are dropped.
 */
package com.syvolio.player.content;

import com.syvolio.client.Behavior;
import com.syvolio.client.Bus;
import com.syvolio.client.CompositeEventHandler;
import com.syvolio.client.EventUtil;
import com.syvolio.client.ITimer;
import com.syvolio.client.StateTree;
import com.syvolio.client.api.IResponse;
import com.syvolio.client.logging.Development;
import com.syvolio.player.network.IMediaResponse;
import com.syvolio.player.network.INetwork;
import com.syvolio.player.network.IUriResponse;
import com.syvolio.player.playback.PlaybackEvent;
import com.syvolio.player.system.InformationalEvent;

/**
 * MediaType is the item type held in the queue, the local media source and the media cache. The
 * fields below hold the tuning values and the bus and timer that every inner handler class uses.
 */
public class MediaQueueBehavior<MediaType extends IMedia>
    extends
        Behavior<MediaQueueStateName,MediaQueueState<MediaType>,MediaQueueEventName,MediaQueueEvent<MediaType>>
{
    /**
     * Timer owner for the one delayed local_media event that STOPPED.start schedules. Keeping it
     * apart lets EMPTY.media cancel just this fallback when network media arrives, while each stop
     * path cancels both owners.
     */
    private static final String LOCAL_MEDIA_ON_START_TIMER_OWNER = "local media on start";

    /**
     * Timer owner for delayed retry events and the delayed next after a silence response; each
     * stop path cancels it so no retry fires once the queue is STOPPED.
     */
    private static final String MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER = MediaQueueBehavior.class.getName();

    // === utility methods ==

    private
    MediaQueueState<MediaType>.Editor
    inOnDeck(
        final MediaQueueState<MediaType> state,
        final MediaQueueStateName basicState
    )
    {
        // Replaces only the ON_DECK region: the MEDIA_NEXT branch of the current tree is kept, so
        // a fetch in progress goes on while the queue substate changes. The current tree must
        // already be STARTED with a MEDIA_NEXT branch, which holds because only handlers used
        // inside STARTED call the ON_DECK helpers.
        final StateTree<MediaQueueStateName> mediaNextTree;
        final StateTree<MediaQueueStateName> onDeckTree;

        final StateTree<MediaQueueStateName> oldStateTree = state.getStateTree();

        mediaNextTree =
            oldStateTree
            .branch(MediaQueueStateName.MEDIA_NEXT)
        ;

        // The single row is a path, so ON_DECK gets basicState as its only substate;
        // getEventHandler reads it back with onlySubstate().
        onDeckTree =
            new StateTree(
                new MediaQueueStateName[][]
                {
                    {MediaQueueStateName.ON_DECK,basicState}
                }
        );

        // The whole tree is rebuilt under STARTED from the kept branch and the new one; the edit
        // only produces a state once the caller calls edited().
        final StateTree<MediaQueueStateName> newStateTree =
            new StateTree<MediaQueueStateName>(
                MediaQueueStateName.STARTED,
                mediaNextTree,
                onDeckTree
        );

        return
            state.prototypeNew(
                newStateTree
        );
    }

    /**
     * The five helpers below each pick one ON_DECK substate. LOCAL_MEDIA here is the ON_DECK
     * substate, not the top-level LOCAL_MEDIA state that to_LOCAL_MEDIA sets.
     */
    private
    MediaQueueState<MediaType>.Editor
    to_LOCAL_MEDIA_ON_DECK(final MediaQueueState<MediaType> state)
    {
        return inOnDeck(state,MediaQueueStateName.LOCAL_MEDIA);
    }

    private
    MediaQueueState<MediaType>.Editor
    to_SILENCE(final MediaQueueState<MediaType> state)
    {
        return inOnDeck(state,MediaQueueStateName.SILENCE);
    }

    private
    MediaQueueState<MediaType>.Editor
    to_FILLED(final MediaQueueState<MediaType> state)
    {
        return inOnDeck(state,MediaQueueStateName.FILLED);
    }

    private
    MediaQueueState<MediaType>.Editor
    to_NOT_FILLED(final MediaQueueState<MediaType> state)
    {
        return inOnDeck(state,MediaQueueStateName.NOT_FILLED);
    }

    private
    MediaQueueState<MediaType>.Editor
    to_EMPTY(final MediaQueueState<MediaType> state)
    {
        return inOnDeck(state,MediaQueueStateName.EMPTY);
    }

    /**
     * Mirror of inOnDeck for the fetch region: ON_DECK is kept from the current tree and
     * MEDIA_NEXT is rebuilt. MEDIA_NEXT_IDLE sits directly under MEDIA_NEXT, while FETCHING_URI,
     * FETCHING_MEDIA and RETRY are nested one level deeper under FETCHING, the shape
     * getEventHandler expects when it reads the FETCHING branch.
     */
    private
    MediaQueueState<MediaType>.Editor
    inMediaNext(
        final MediaQueueState<MediaType> state,
        final MediaQueueStateName basicState
    )
    {
        final StateTree<MediaQueueStateName> mediaNextTree;
        final StateTree<MediaQueueStateName> onDeckTree;

        final StateTree<MediaQueueStateName> oldStateTree = state.getStateTree();

        if (MediaQueueStateName.MEDIA_NEXT_IDLE.equals(basicState))
        {
            mediaNextTree =
                new StateTree(
                    new MediaQueueStateName[][]
                    {
                        {MediaQueueStateName.MEDIA_NEXT,basicState}
                    }
                )
            ;
        }
        else
        {
            // For example basicState RETRY gives the path MEDIA_NEXT, FETCHING, RETRY.
            mediaNextTree =
                new StateTree(
                    new MediaQueueStateName[][]
                    {
                        {MediaQueueStateName.MEDIA_NEXT,MediaQueueStateName.FETCHING,basicState}
                    }
                )
            ;
        }

        onDeckTree =
            oldStateTree
            .branch(MediaQueueStateName.ON_DECK)
        ;

        final StateTree<MediaQueueStateName> newStateTree =
            new StateTree<MediaQueueStateName>(
                MediaQueueStateName.STARTED,
                mediaNextTree,
                onDeckTree
        );

        return
            state.prototypeNew(
                newStateTree
        );
    }

    /**
     * Of the four MEDIA_NEXT helpers below, only to_MEDIA_NEXT_IDLE leaves out the FETCHING level.
     */
    private
    MediaQueueState<MediaType>.Editor
    to_MEDIA_NEXT_IDLE(final MediaQueueState<MediaType> state)
    {
        return inMediaNext(state,MediaQueueStateName.MEDIA_NEXT_IDLE);
    }

    private
    MediaQueueState<MediaType>.Editor
    to_FETCHING_MEDIA(final MediaQueueState<MediaType> state)
    {
        return inMediaNext(state,MediaQueueStateName.FETCHING_MEDIA);
    }

    private
    MediaQueueState<MediaType>.Editor
    to_FETCHING_URI(final MediaQueueState<MediaType> state)
    {
        return inMediaNext(state,MediaQueueStateName.FETCHING_URI);
    }

    private
    MediaQueueState<MediaType>.Editor
    to_RETRY(final MediaQueueState<MediaType> state)
    {
        return inMediaNext(state,MediaQueueStateName.RETRY);
    }

    // incoming start

    private
    MediaQueueState<MediaType>.Editor
    to_STARTED(final MediaQueueState<MediaType> state)
    {
        // Builds both branches from scratch instead of keeping any, because it is entered from
        // STOPPED, whose tree is a single STOPPED node with no regions. The fetch region starts
        // idle and the queue region starts EMPTY.
        final StateTree<MediaQueueStateName> mediaNextTree;
        final StateTree<MediaQueueStateName> onDeckTree;

        mediaNextTree =
            new StateTree(
                new MediaQueueStateName[][]
                {
                    {MediaQueueStateName.MEDIA_NEXT,MediaQueueStateName.MEDIA_NEXT_IDLE}
                }
        );

        onDeckTree =
            new StateTree(
                new MediaQueueStateName[][]
                {
                    {MediaQueueStateName.ON_DECK,MediaQueueStateName.EMPTY}
                }
        );

        final StateTree<MediaQueueStateName> newStateTree =
            new StateTree<MediaQueueStateName>(
                MediaQueueStateName.STARTED,
                mediaNextTree,
                onDeckTree
        );

        return
            state.prototypeNew(
                newStateTree
        );
    }

    /**
     * The top-level LOCAL_MEDIA state is a single node with no regions. STOPPED.start uses it when
     * there is no network session, so no fetching happens in it.
     */
    private
    MediaQueueState<MediaType>.Editor
    to_LOCAL_MEDIA(final MediaQueueState<MediaType> state)
    {
        return state.prototypeNew(
            new StateTree<MediaQueueStateName>(
                MediaQueueStateName.LOCAL_MEDIA
        ));
    }

    /**
     * Single-node STOPPED tree, reached from FRESH.init and from every teardown path.
     */
    private
    MediaQueueState<MediaType>.Editor
    to_STOPPED(final MediaQueueState<MediaType> state)
    {
        return state.prototypeNew(
            new StateTree<MediaQueueStateName>(
                MediaQueueStateName.STOPPED
        ));
    }

    /**
     * Used where the substate stays the same and only data such as the queue, the request id or
     * the failure flags change.
     */
    private
    MediaQueueState<MediaType>.Editor
    to_transitionlessEdit(final MediaQueueState<MediaType> state)
    {
        return state.prototypeNew();
    }

    /**
     * Adds media to the queue held by the editor, not to the old state. putNextInQueue returns
     * false when the item was not added. Only then are the media and the queue size of the state
     * before the edit traced, and shouldQueueBeEmpty turns that case into an error log. Nothing is
     * thrown, so the returned state simply lacks the item.
     */
    private
    void
    doActionEnqueueMedia(
        final MediaQueueState<MediaType> state,
        final MediaQueueState<MediaType>.Editor afterState,
        final MediaType media,
        final boolean shouldQueueBeEmpty
    )
    {
        final boolean notAdded = !afterState.putNextInQueue(media);

        if (notAdded)
        {
            Development.trace(
                tag(),
                String.format(
                    "Putting next media in the queue: %s",
                    media
            ));

            Development.trace(
                tag(),
                String.format(
                    "Queue size: %s",
                    state.queueSize()
            ));

            if (shouldQueueBeEmpty)
            {
                Development.error(
                    tag(),
                    "Queue should not be full at this point.",
                    new UnsupportedOperationException(
                        "Queue should not be full at this point."
                ));
            }
        }
    }

    /**
     * Moves ON_DECK to EMPTY and drains the editor's queue. Callers pass true for an empty event,
     * and false from consume when the cache has nothing left.
     */
    private
    MediaQueueState<MediaType>
    doEmpty(
        final MediaQueueState<MediaType> state,
        final boolean fromOnDeckState
    )
    {
        final MediaQueueState<MediaType>.Editor e = to_EMPTY(state);

        final boolean useLocalMedia = state.getLocalMedia().hasNext();

        if (useLocalMedia)
        {
            e.drainQueue();
        }
        else
        {
            e.drainQueue();
        }

        // For an empty event the request id also changes, so any response still in flight fails
        // the id check in MEDIA_NEXT_ShortCircuit, and the retry count restarts at zero. From
        // consume both stay as they are, so the next event that consume has just fired can still
        // be answered.
        if (fromOnDeckState)
        {
            e.nextRequestId();
            e.setMediaRetries(0);
        }

        return e.edited();
    }

    /**
     * Base delay for media fetch retries; FETCHING_MEDIA uses it once, twice or three times as
     * failures pile up.
     */
    private final long mediaRetryDelay;
    /**
     * Fixed delay before a retry after a failed next media URI response.
     */
    private final long mediaNextRetryDelay;
    /**
     * Delay after a silence response before next is fired again.
     */
    private final long silenceRefetchDelay;
    /**
     * Delay after start before the fallback local_media event fires, scheduled only when local
     * media exists.
     */
    private final long useLocalMediaDelay;
    /**
     * When false, a forbidden URI response stops the queue instead of retrying.
     */
    private final boolean retryOnForbidden;

    /**
     * Failed media responses tolerated: a retry happens only while the stored count is below this
     * value.
     */
    private final int maxMediaFailures;

    /**
     * Schedules delayed events by owner name and cancels them by the same name.
     */
    private ITimer timer;
    /**
     * Target of every fired event, delayed or not; it is also handed to the network fetch calls so
     * responses come back as events.
     */
    private Bus bus;

    /**
     * Builds a new handler on each call from the current state tree. FRESH, STOPPED and top-level
     * LOCAL_MEDIA each get a single handler. STARTED gets a nested composite: the STARTED short
     * circuit wraps an And group that holds one short-circuit section per region, each wrapping
     * the handler for that region's current substate. FETCHING adds one more short-circuit level.
     * Each begin call is matched by an end call in reverse order, even when a substate matches no
     * case.
     */
    @Override
    protected
    EventHandler<MediaQueueState<MediaType>,MediaQueueEvent<MediaType>>
    getEventHandler(
        final MediaQueueState<MediaType> state
    )
    {
        EventHandler<MediaQueueState<MediaType>,MediaQueueEvent<MediaType>> handler = null;

        final StateTree<MediaQueueStateName> stateTree = state.getStateTree();

        final CompositeEventHandler<MediaQueueState<MediaType>,MediaQueueEvent<MediaType>> compositeHandler;
        compositeHandler = new CompositeEventHandler<MediaQueueState<MediaType>,MediaQueueEvent<MediaType>>();

        MediaQueueStateName topName;
        MediaQueueStateName subName;

        topName = stateTree.topName();

        switch (topName)
        {
            case STARTED:
            {
                compositeHandler.beginShortCircuiting(new STARTED_ShortCircuit());
                compositeHandler.beginAnd();

                {
                    compositeHandler.beginShortCircuiting(new MEDIA_NEXT_ShortCircuit());
                    // onlySubstate() relies on each region holding exactly one substate, which
                    // inOnDeck, inMediaNext and to_STARTED all build.
                    subName =
                        stateTree.branch(
                            MediaQueueStateName.MEDIA_NEXT
                        ).onlySubstate().topName();

                    switch (subName)
                    {
                        case MEDIA_NEXT_IDLE:
                        {
                            handler = new MEDIA_NEXT_IDLE();
                            compositeHandler.handle(handler);
                        }
                        break;
                        case FETCHING:
                        {
                            compositeHandler.beginShortCircuiting(new FETCHING_ShortCircuit());
                            // FETCHING is one level deeper, so the path goes through MEDIA_NEXT
                            // and then FETCHING, matching inMediaNext.
                            subName = stateTree.branch(MediaQueueStateName.MEDIA_NEXT).branch(MediaQueueStateName.FETCHING).onlySubstate().topName();

                            switch (subName)
                            {
                                case FETCHING_URI:
                                {
                                    handler = new FETCHING_URI();
                                    compositeHandler.handle(handler);
                                }
                                break;
                                case FETCHING_MEDIA:
                                {
                                    handler = new FETCHING_MEDIA();
                                    compositeHandler.handle(handler);
                                }
                                break;
                                case RETRY:
                                {
                                    handler = new RETRY();
                                    compositeHandler.handle(handler);
                                }
                                break;
                            }

                            compositeHandler.endShortCircuiting();
                        }
                        break;
                    }

                    compositeHandler.endShortCircuiting();
                }

                {
                    // The ON_DECK section is built the same way. Its LOCAL_MEDIA case maps to
                    // LOCAL_MEDIA_ON_DECK, while the top-level LOCAL_MEDIA case below maps to the
                    // LOCAL_MEDIA handler.
                    compositeHandler.beginShortCircuiting(new ON_DECK_ShortCircuit());
                    subName =
                        stateTree.branch(
                            MediaQueueStateName.ON_DECK
                        ).onlySubstate().topName();

                    switch (subName)
                    {
                        case EMPTY:
                        {
                            handler = new EMPTY();
                            compositeHandler.handle(handler);
                        }
                        break;
                        case NOT_FILLED:
                        {
                            handler = new NOT_FILLED();
                            compositeHandler.handle(handler);
                        }
                        break;
                        case FILLED:
                        {
                            handler = new FILLED();
                            compositeHandler.handle(handler);
                        }
                        break;
                        case LOCAL_MEDIA:
                        {
                            handler = new LOCAL_MEDIA_ON_DECK();
                            compositeHandler.handle(handler);
                        }
                        break;
                        case SILENCE:
                        {
                            handler = new SILENCE();
                            compositeHandler.handle(handler);
                        }
                        break;
                    }

                    compositeHandler.endShortCircuiting();
                }

                compositeHandler.endAnd();

                compositeHandler.endShortCircuiting();
            }
            break;
            case FRESH:
            {
                handler = new FRESH();
                compositeHandler.handle(handler);
            }
            break;
            case STOPPED:
            {
                handler = new STOPPED();
                compositeHandler.handle(handler);
            }
            break;
            case LOCAL_MEDIA:
            {
                handler = new LOCAL_MEDIA();
                compositeHandler.handle(handler);
            }
            break;
        }

        // A top name outside the four cases yields a composite with nothing added.
        return compositeHandler;
    }

    /**
     * Stores collaborators and tuning values without checks. For example, a maxMediaFailures of 0
     * makes the first failed media response stop the queue.
     */
    public
    MediaQueueBehavior(
        final Bus bus,
        final ITimer timer,
        final int maxMediaFailures,
        final long mediaRetryDelay,
        final long mediaNextRetryDelay,
        final long silenceRefetchDelay,
        final long useLocalMediaDelay,
        final boolean retryOnForbidden
    )
    {
        this.bus = bus;
        this.timer = timer;
        this.maxMediaFailures = maxMediaFailures;
        this.mediaRetryDelay = mediaRetryDelay;
        this.mediaNextRetryDelay = mediaNextRetryDelay;
        this.silenceRefetchDelay = silenceRefetchDelay;
        this.useLocalMediaDelay = useLocalMediaDelay;
        this.retryOnForbidden = retryOnForbidden;
    }

    /**
     * Fixed log tag, also passed to every fireEvent and fireEventLater call.
     */
    @Override
    protected String tag()
    {
        return "MediaQueueBehavior";
    }

    /**
     * Base of all handlers. call() dispatches on the event name to the method of the same name,
     * and each of those returns null here. Subclasses override only the events their state reacts
     * to. Returning the given state means the event was taken with no change, while null means
     * this handler gave no result, which STOPPED_Idempotent turns into the unchanged state.
     */
    private class MediaQueueBehaviorDelegate
        implements EventHandler<MediaQueueState<MediaType>,MediaQueueEvent<MediaType>>
    {
        @Override
        public
        MediaQueueState<MediaType>
        call(
            final MediaQueueEvent<MediaType> event,
            final MediaQueueState<MediaType> state
        )
        {
            final MediaQueueEventName name = event.getName();

            MediaQueueState<MediaType> newState;

            switch (name)
            {
                case cancel_media:
                {
                    newState = cancel_media(state,event);
                }
                break;

                case consume:
                {
                    newState = consume(state,event);
                }
                break;

                case empty:
                {
                    newState = empty(state,event);
                }
                break;

                case expired_response:
                {
                    newState = expired_response(state,event);
                }
                break;

                case init:
                {
                    newState = init(state,event);
                }
                break;

                case local_media:
                {
                    newState = local_media(state,event);
                }
                break;

                case media:
                {
                    newState = media(state,event);
                }
                break;

                case media_response:
                {
                    newState = media_response(state,event);
                }
                break;

                case next:
                {
                    newState = next(state,event);
                }
                break;

                case retry:
                {
                    newState = retry(state,event);
                }
                break;

                case silence:
                {
                    newState = silence(state,event);
                }
                break;

                case silence_response:
                {
                    newState = silence_response(state,event);
                }
                break;

                case start:
                {
                    newState = start(state,event);
                }
                break;

                case stop:
                {
                    newState = stop(state,event);
                }
                break;

                case uri_response:
                {
                    newState = uri_response(state,event);
                }
                break;

                case waiting_on_queue:
                {
                    newState = waiting_on_queue(state,event);
                }
                break;

                // A MediaQueueEventName with no case above ends in this exception, which goes back
                // to the caller of call().
                default:
                // should be unreachable
                {
                    throw new UnsupportedOperationException(
                        String.format(
                            "Unrecognized event: %s",
                            name
                    ));
                }
            }

            return newState;
        }

        /**
         * This and the methods below are the defaults for all sixteen events: each returns null.
         */
        MediaQueueState<MediaType>
        cancel_media(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        consume(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        empty(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        expired_response(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        init(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        local_media(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        media(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        media_response(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        next(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        retry(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        silence(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        silence_response(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        start(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        stop(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        uri_response(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }

        MediaQueueState<MediaType>
        waiting_on_queue(
            @SuppressWarnings("unused")
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return null;
        }
    }

    /**
     * Initial state: only init is handled, moving to STOPPED; every other event gets the base
     * null.
     */
    private final class FRESH
        extends MediaQueueBehaviorDelegate
    {
        @Override
        MediaQueueState<MediaType>
        init(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return to_STOPPED(state).edited();
        }
    }

    /**
     * ON_DECK substate with nothing queued. The first network media, local media or silence
     * decides the next substate, and consume is ignored because there is nothing to take.
     */
    private final class EMPTY
        extends ON_DECK_Common
    {
        /**
         * Shared by local_media and waiting_on_queue. It switches ON_DECK to LOCAL_MEDIA, queues
         * the next local item through the editor and fires next_song. The MEDIA_NEXT region is
         * kept, so a fetch in progress carries on and its media can later replace the local items.
         */
        private
        MediaQueueState<MediaType>
        sharedLocalMedia(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            final MediaQueueEventName name = event.getName();

            // waiting_on_queue acts only when local media is available and otherwise leaves the
            // state unchanged; local_media, such as the delayed one from STOPPED.start, goes ahead
            // without this check.
            if (MediaQueueEventName.waiting_on_queue.equals(name))
            {
                if (!state.getLocalMedia().hasNext())
                {
                    return state;
                }
            }

            final MediaQueueState<MediaType>.Editor e;

            e = to_LOCAL_MEDIA_ON_DECK(state);

            MediaType media;
            media = state.getLocalMedia().getNext();

            doActionEnqueueMedia(
                state,
                e,
                media,
                false
            );

            // The state passed to fireEvent is the one before this edit.
            EventUtil.fireEvent(
                PlaybackEvent.next_song(),
                state,
                event,
                bus,
                tag()
            );

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        empty(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            final MediaQueueState<MediaType>.Editor e;

            e = to_transitionlessEdit(state);

            // Already EMPTY, so only the request id changes, which makes any response still in
            // flight stale for MEDIA_NEXT_ShortCircuit.
            e.nextRequestId();

            return e.edited();
        }

        /**
         * First network media. FILLED is chosen if adding one item fills the queue. Otherwise
         * NOT_FILLED is chosen and next is fired to fetch more.
         */
        @Override
        MediaQueueState<MediaType>
        media(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final MediaType media = event.getMedia();

            EventUtil.fireEvent(
                PlaybackEvent.next_song(),
                state,
                event,
                bus,
                tag()
            );

            // willQueueBeFilled(1) is asked of the state before the add, so it predicts the size
            // after this one item is queued.
            if (state.willQueueBeFilled(1))
            {
                e = to_FILLED(state);
            }
            else
            {
                EventUtil.fireEvent(
                    MediaQueueEvent.next(),
                    state,
                    event,
                    bus,
                    tag()
                );

                e = to_NOT_FILLED(state);
            }

            // Network media has arrived, so the delayed local media fallback from start is no
            // longer wanted.
            timer.cancel(LOCAL_MEDIA_ON_START_TIMER_OWNER);

            doActionEnqueueMedia(
                state,
                e,
                media,
                false
            );

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        consume(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // Nothing is queued, so a consume changes nothing.
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        local_media(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            return this.sharedLocalMedia(state, event);
        }

        @Override
        MediaQueueState<MediaType>
        silence(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // A silence from the fetch region moves ON_DECK to SILENCE; there is no queue to drain
            // here.
            return to_SILENCE(state).edited();
        }

        @Override
        MediaQueueState<MediaType>
        waiting_on_queue(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            return this.sharedLocalMedia(state, event);
        }
    }

    /**
     * Has no overrides, so every event gets null from it; it marks the ON_DECK section of the
     * composite built by getEventHandler.
     */
    private final class ON_DECK_ShortCircuit
        extends MediaQueueBehaviorDelegate
    {
        private ON_DECK_ShortCircuit() { }
    }

    /**
     * Adds nothing to STARTED_Common; it is the shared superclass of the five ON_DECK substate
     * handlers.
     */
    private class ON_DECK_Common
        extends STARTED_Common
    {
    }

    /**
     * ON_DECK substate after a silence response. It ignores local media, further silence and
     * waiting_on_queue, so only network media or an empty event leaves it.
     */
    private final class SILENCE
        extends ON_DECK_Common
    {
        @Override
        MediaQueueState<MediaType>
        consume(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // NOTE: Silence does not implicitly consume media.
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        empty(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            // Goes straight to EMPTY without doEmpty. Each path into SILENCE either drains the
            // queue or comes from EMPTY, and the request id and retry count stay as they are.
            e = to_EMPTY(state);

            return e.edited();
        }

        /**
         * New media after a silence moves to NOT_FILLED whatever the queue size, queues the item,
         * then fires next to fetch more and next_song.
         */
        @Override
        MediaQueueState<MediaType>
        media(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;
            final MediaType media;
            media = event.getMedia();

            e = to_NOT_FILLED(state);

            doActionEnqueueMedia(
                state,
                e,
                media,
                false
            );

            EventUtil.fireEvent(
                MediaQueueEvent.next(),
                state,
                event,
                bus,
                tag()
            );

            EventUtil.fireEvent(
                PlaybackEvent.next_song(),
                state,
                event,
                bus,
                tag()
            );

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        local_media(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
                // Silence overrides local media.
                return state;
        }

        @Override
        MediaQueueState<MediaType>
        silence(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        waiting_on_queue(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }
    }

    /**
     * ON_DECK substate playing local media while the fetch region keeps working. Each consume
     * refills from local media, and network media replaces the whole local queue.
     */
    private final class LOCAL_MEDIA_ON_DECK
        extends ON_DECK_Common
    {
        /**
         * Each consumed item is replaced with the next local item in the same substate, and next
         * is fired so the fetch region keeps trying for network media.
         */
        @Override
        MediaQueueState<MediaType>
        consume(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaType media;

            media = state.getLocalMedia().getNext();

            final MediaQueueState.Editor e;
            e = to_transitionlessEdit(state);

            doActionEnqueueMedia(
                state,
                e,
                media,
                false
            );

            EventUtil.fireEvent(
                MediaQueueEvent.next(),
                state,
                event,
                bus,
                tag()
            );

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        empty(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // An empty event here means EMPTY with a drained queue, a new request id and zero
            // retries.
            return doEmpty(state, true);
        }

        @Override
        MediaQueueState<MediaType>
        media(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            final MediaType media = event.getMedia();


            // skip_no_limit is fired before the queue changes, with the state from before this
            // edit.
            EventUtil.fireEvent(
                PlaybackEvent.skip_no_limit(),
                state,
                event,
                bus,
                tag()
            );

            MediaQueueState.Editor e;

            if (state.willQueueBeFilled(1))
            {
                e = to_FILLED(state);
            }
            else
            {
                EventUtil.fireEvent(
                    MediaQueueEvent.next(),
                    state,
                    event,
                    bus,
                    tag()
                );

                e = to_NOT_FILLED(state);
            }

            // The local items are drained after the substate is chosen and before the network item
            // is added, so that item is left alone in the queue.
            e.drainQueue();

            doActionEnqueueMedia(
                state,
                e,
                media,
                false
            );

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        silence(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            // Silence drops the local items too, so SILENCE starts with an empty queue.
            e = to_SILENCE(state);

            e.drainQueue();

            return e.edited();
        }

        /**
         * A local_media or waiting_on_queue event while already on local media changes nothing.
         */
        @Override
        MediaQueueState<MediaType>
        local_media(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        waiting_on_queue(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }
    }

    /**
     * ON_DECK substate holding network media while willQueueBeFilled has not yet come true. It
     * fires next on each consume and on each media event that does not fill the queue, and it
     * falls back to the media cache when the queue is down to its last item.
     */
    private final class NOT_FILLED
        extends ON_DECK_Common
    {
        @Override
        MediaQueueState<MediaType>
        consume(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState<MediaType> resultState;

            final MediaQueueState<MediaType>.Editor e;
            final MediaType media;

            resultState = state;

            // queueHasNext being false is taken as exactly one item queued, as the trace labels
            // below show.
            final boolean singleQueued = !state.queueHasNext();

            Development.trace(
                tag(),
                String.format("[queued = 1]: %s",singleQueued)
            );

            Development.trace(
                tag(),
                String.format("[queued > 1]: %s",!singleQueued)
            );

            // next is fired on every consume, single item or not, so the fetch region is asked for
            // more each time an item is used.
            EventUtil.fireEvent(
                MediaQueueEvent.next(),
                resultState,
                event,
                bus,
                tag()
            );

            if (singleQueued)
            {
                final IMediaCache<?, ?, MediaType> mediaCache;
                mediaCache = resultState.getMediaCache();

                // getLeastRecent yields null when the cache has nothing. Otherwise the item is
                // marked recent through its metadata and put in the queue directly, without the
                // refusal trace of doActionEnqueueMedia.
                media = mediaCache.getLeastRecent();

                if (null != media)
                {
                    Development.log(
                        tag(),
                        String.format(
                            "Pulled from cached media: %s",
                            media
                    ));

                    mediaCache.markRecent(media.getMetadata());

                    e = to_transitionlessEdit(resultState);

                    e.putNextInQueue(media);

                    resultState = e.edited();
                }
                else
                {
                    // With no cached media the queue goes EMPTY. false keeps the request id, so
                    // the answer to the next just fired still passes the id check.
                    resultState = doEmpty(state, false);
                }
            }

            return resultState;
        }

        @Override
        MediaQueueState<MediaType>
        empty(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // An empty event drains the queue, changes the request id and resets retries, as in
            // the other ON_DECK substates.
            return doEmpty(state, true);
        }

        /**
         * If this item makes willQueueBeFilled true, the substate becomes FILLED and no next is
         * fired; otherwise it stays NOT_FILLED and asks for more. With a queue one short of full,
         * the media event turns it FILLED at once.
         */
        @Override
        MediaQueueState<MediaType>
        media(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final MediaType media;
            media = event.getMedia();

            final boolean willQueueBeFilled;

            // Read from the state before the add, so it covers the item being added here.
            willQueueBeFilled = state.willQueueBeFilled(1);

            if (willQueueBeFilled)
            {
                e = to_FILLED(state);
            }
            else
            {
                e = to_transitionlessEdit(state);

                EventUtil.fireEvent(
                    MediaQueueEvent.next(),
                    state,
                    event,
                    bus,
                    tag()
                );
            }

            doActionEnqueueMedia(
                state,
                e,
                media,
                false
            );

            Development.trace(
                tag(),
                String.format(
                    "[queued >= MIN]: %s",
                    willQueueBeFilled
            ));

            Development.trace(
                tag(),
                String.format(
                    "[queued < MIN]: %s",
                    !willQueueBeFilled
            ));

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        silence(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // Silence drains the network media queued so far.
            MediaQueueState.Editor e;

            e = to_SILENCE(state);

            e.drainQueue();

            return e.edited();
        }

        /**
         * Network media takes precedence, so local_media and waiting_on_queue are ignored here and
         * in FILLED.
         */
        @Override
        MediaQueueState<MediaType>
        local_media(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        waiting_on_queue(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }
    }

    /**
     * ON_DECK substate with a full queue. It fires no next of its own until a consume finds the
     * queue no longer full or down to one item.
     */
    private final class FILLED
        extends ON_DECK_Common
    {
        @Override
        MediaQueueState<MediaType>
        consume(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState<MediaType> resultState;

            resultState = state;

            final boolean singleNodeQueued;

            final boolean queueFilled = state.isQueueFilled();

            Development.trace(
                tag(),
                String.format(
                    "[queued >= MIN]: %s",
                    queueFilled
            ));

            Development.trace(
                tag(),
                String.format(
                    "[queued <  MIN]: %s",
                    !queueFilled
            ));

            singleNodeQueued = !state.queueHasNext();

            Development.trace(
                tag(),
                String.format(
                    "[queued = 1]: %s",
                    singleNodeQueued
            ));

            Development.trace(
                tag(),
                String.format(
                    "[queued > 1]: %s",
                    !singleNodeQueued
            ));

            // There are three outcomes. Full with more than one queued leaves the state unchanged
            // and fires nothing. Not full with more than one queued fires next and moves to
            // NOT_FILLED. One queued fires next, then either stays FILLED with a cached item added
            // or goes EMPTY.
            if (singleNodeQueued || !queueFilled)
            {
                EventUtil.fireEvent(
                    MediaQueueEvent.next(),
                    state,
                    event,
                    bus,
                    tag()
                );

                if (singleNodeQueued)
                {
                    final IMediaCache<?, ?, MediaType> mediaCache;
                    mediaCache = state.getMediaCache();

                    final MediaType media = mediaCache.getLeastRecent();

                    if (null != media)
                    {
                        final MediaQueueState.Editor e;
                        e = to_transitionlessEdit(state);

                        Development.log(
                            tag(),
                            String.format(
                                "Pulled from cached media: %s",
                                media
                        ));

                        mediaCache.markRecent(media.getMetadata());

                        e.putNextInQueue(media);

                        resultState = e.edited();
                    }
                    else
                    {
                        resultState = doEmpty(state, false);
                    }
                }
                else
                {
                    MediaQueueState.Editor e;
                    // Not full but more than one queued: back to NOT_FILLED, with next already
                    // fired above.
                    e = to_NOT_FILLED(state);

                    resultState = e.edited();
                }
            }

            return resultState;
        }

        @Override
        MediaQueueState<MediaType>
        empty(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return doEmpty(state, true);
        }

        @Override
        MediaQueueState<MediaType>
        media(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final MediaType media;
            media = event.getMedia();

            e = to_transitionlessEdit(state);

            final boolean wasQueued;

            // putNextInQueue may refuse the item when the queue is full. In that case the item is
            // dropped and only traced, and in neither case does the substate change or next fire.
            wasQueued = e.putNextInQueue(media);

            Development.trace(
                tag(),
                String.format(
                    "[queued >= MAX]: %s",
                    wasQueued
            ));

            Development.trace(
                tag(),
                String.format(
                    "[queued <  MAX]: %s",
                    !wasQueued
            ));

            if (!wasQueued)
            {
                Development.trace(
                    tag(),
                    String.format(
                        "Dropped media because queue is full: %s",
                        media
                ));

                Development.trace(
                    tag(),
                    String.format(
                        "Queue size: %s",
                        state.queueSize()
                ));
            }

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        silence(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            // Silence drains the full queue as well.
            e = to_SILENCE(state);

            e.drainQueue();

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        local_media(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        waiting_on_queue(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }
    }

    /**
     * Top-level state used when start found no network session. It has no fetch region: consume
     * refills from local media, stop runs the full teardown and waiting_on_queue is ignored, while
     * any other event gets the base null.
     */
    private final class LOCAL_MEDIA
        extends MediaQueueBehaviorDelegate
    {
        @Override
        MediaQueueState<MediaType>
        consume(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            MediaType media;

            media = state.getLocalMedia().getNext();

            final MediaQueueState.Editor e;
            e = to_transitionlessEdit(state);

            doActionEnqueueMedia(
                state,
                e,
                media,
                false
            );

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        stop(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final INetwork network = state.getNetwork();

            e = to_STOPPED(state);

            // Both timer owners are cancelled so neither a pending retry nor the start fallback
            // fires after stop. The same teardown appears in STARTED_ShortCircuit.stop,
            // FETCHING_MEDIA and FETCHING_URI, and a change to one should be repeated in the
            // others.
            timer.cancel(MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER);
            timer.cancel(LOCAL_MEDIA_ON_START_TIMER_OWNER);

            e.setMediaRetries(0);

            // Outstanding network requests are cancelled and the editor's queue drained, so
            // STOPPED holds an empty queue and zero retries.
            network.cancelMediaRequests();

            e.drainQueue();

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        waiting_on_queue(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }
    }

    /**
     * Outermost handler while STARTED. A repeated start is ignored, and stop tears everything down
     * whatever the substates are; every other event gets null.
     */
    private final class STARTED_ShortCircuit
        extends MediaQueueBehaviorDelegate
    {
        @Override
        MediaQueueState<MediaType>
        start(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            Development.trace(
                tag(),
                "Re-entering MEDIA QUEUE STARTED"
            );

            // Returning the state rather than null marks the start as taken with no change.
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        stop(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final INetwork network = state.getNetwork();

            e = to_STOPPED(state);

            // Same teardown as LOCAL_MEDIA.stop, run regardless of the MEDIA_NEXT and ON_DECK
            // substates.
            timer.cancel(MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER);
            timer.cancel(LOCAL_MEDIA_ON_START_TIMER_OWNER);

            e.setMediaRetries(0);

            network.cancelMediaRequests();

            e.drainQueue();

            return e.edited();
        }
    }

    /**
     * Adds no overrides; it is the shared superclass of ON_DECK_Common and MEDIA_NEXT_Common.
     */
    private class STARTED_Common
        extends MediaQueueBehaviorDelegate
    {
    }

    /**
     * Waits for start. As a STOPPED_Idempotent, it answers any other event with the unchanged
     * state rather than null.
     */
    private final class STOPPED
        extends STOPPED_Idempotent
    {
        @Override
        MediaQueueState<MediaType>
        start(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            // Without a session, start directly on local media if any is available.
            if (!state.getNetwork().hasSession()
                && state.getLocalMedia().hasNext())
            {
                // to_LOCAL_MEDIA leaves STARTED out entirely, so no fetch is made and no fallback
                // timer is set. The first local item is queued at once and next_song is fired.
                e = to_LOCAL_MEDIA(state);

                MediaType media = state.getLocalMedia().getNext();

                doActionEnqueueMedia(state, e, media, false);

                EventUtil.fireEvent(
                    PlaybackEvent.next_song(),
                    state,
                    event,
                    bus,
                    tag()
                );

                return e.edited();
            }

            // With a session, or without local media, the network path begins: next is fired for
            // the fetch region, which starts idle.
            EventUtil.fireEvent(
                MediaQueueEvent.next(),
                state,
                event,
                bus,
                tag()
            );

            // The fallback is scheduled only when local media exists. EMPTY.media cancels it when
            // network media comes first, and if ON_DECK is still EMPTY when it fires, EMPTY turns
            // it into LOCAL_MEDIA_ON_DECK.
            if (state.getLocalMedia().hasNext())
            {
                // Fall back to local media if nothing arrives within the delay.
                EventUtil.fireEventLater(
                    MediaQueueEvent.local_media(),
                    useLocalMediaDelay,
                    LOCAL_MEDIA_ON_START_TIMER_OWNER,
                    state,
                    event,
                    bus,
                    timer,
                    tag()
                );
            }

            // The new tree has MEDIA_NEXT_IDLE and EMPTY, whatever came before.
            e = to_STARTED(state);

            return e.edited();
        }
    }

    /**
     * Wraps the base dispatch so a null result, meaning no method for the event, becomes the
     * unchanged state; the STOPPED handler therefore never returns null.
     */
    private class STOPPED_Idempotent
        extends MediaQueueBehaviorDelegate
    {
        @Override
        public
        MediaQueueState<MediaType>
        call(
            final MediaQueueEvent<MediaType> event,
            final MediaQueueState<MediaType> state
        )
        {
            final MediaQueueState<MediaType> resultState;

            resultState = super.call(event, state);

            if (null != resultState)
            {
                return resultState;
            }

            return state;
        }
    }

    /**
     * MEDIA_NEXT substate waiting for the media behind a fetched URI. A media_response with a
     * stale request id gets the unchanged state from MEDIA_NEXT_ShortCircuit.
     */
    private final class FETCHING_MEDIA
        extends FETCHING_Common
    {
        @Override
        MediaQueueState<MediaType>
        media_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final IResponse response = event.getMediaResponse();
            final INetwork network = state.getNetwork();

            final boolean success = response.isSuccess();

            if (success)
            {
                // On success the fetch region goes idle, retries reset, and the media, cast from
                // IMediaResponse, is handed to the ON_DECK region as a media event.
                e = to_MEDIA_NEXT_IDLE(state);

                e.setMediaRetries(0);

                EventUtil.fireEvent(
                    MediaQueueEvent.media(((IMediaResponse) response).getMedia()),
                    state,
                    event,
                    bus,
                    tag()
                );
            }
            else
            {
                // A retry happens while the count is below maxMediaFailures. With maxMediaFailures
                // 3, failures one to three each schedule a retry and leave the count at 3, and the
                // fourth failure stops the queue.
                if (maxMediaFailures > state.getMediaRetries())
                {
                    e = to_RETRY(state);

                    e.setMediaRetries(state.getMediaRetries() + 1);

                    long delay;
                    // The delay is chosen from the count before this failure. With mediaRetryDelay
                    // 1000, counts 0 to 2 wait 1000, counts 3 to 10 wait 2000, and 11 and above
                    // wait 3000.
                    if (2 >= state.getMediaRetries())
                    {
                        delay = mediaRetryDelay;
                    }
                    else if (10 >= state.getMediaRetries())
                    {
                        delay = 2 * mediaRetryDelay;
                    }
                    else
                    {
                        delay = 3 * mediaRetryDelay;
                    }

                    // The delayed retry event reaches RETRY.retry, which fetches a new URI rather
                    // than the same media again.
                    EventUtil.fireEventLater(
                        MediaQueueEvent.retry(),
                        delay,
                        MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER,
                        state,
                        event,
                        bus,
                        timer,
                        tag()
                    );
                }
                else
                {
                    // Too many failures: the full stop teardown, followed by a network_error
                    // informational event.
                    e = to_STOPPED(state);

                    timer.cancel(MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER);
                    timer.cancel(LOCAL_MEDIA_ON_START_TIMER_OWNER);

                    e.setMediaRetries(0);

                    network.cancelMediaRequests();

                    e.drainQueue();

                    EventUtil.fireEvent(
                        InformationalEvent.network_error(),
                        state,
                        event,
                        bus,
                        tag()
                    );
                }
            }

            Development.trace(
                tag(),
                String.format(
                    "[media-response.success]: %s",
                    success
            ));

            // lastMediaRequestFailed makes a report go out only when the outcome changes. For
            // example, fail, fail, succeed sends one failed report and then one succeeded report.
            if (!success
                && !state.isLastMediaRequestFailed())
            {
                e.setLastMediaRequestFailed(true);

                network.sendReport("media request failed");
            }
            else if (success && state.isLastMediaRequestFailed())
            {
                e.setLastMediaRequestFailed(false);

                network.sendReport("media request succeeded");
            }

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        retry(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // Do not transition out of FETCHING_MEDIA
            return state;
        }
    }

    /**
     * Adds no overrides; it is the shared superclass of FETCHING_URI, FETCHING_MEDIA and RETRY.
     */
    private class FETCHING_Common
        extends MEDIA_NEXT_Common
    {
    }

    /**
     * Wraps all three FETCHING substates. cancel_media aborts any fetch, and a next arriving
     * mid-fetch is ignored, so a second request is not started on top of the current one.
     */
    private final class FETCHING_ShortCircuit
        extends MediaQueueBehaviorDelegate
    {
        @Override
        MediaQueueState<MediaType>
        cancel_media(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            state.getNetwork().cancelMediaRequests();

            e = to_MEDIA_NEXT_IDLE(state);

            // The new request id makes responses to the cancelled requests stale.
            e.nextRequestId();

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        next(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            // ignore repeat
            return state;
        }
    }

    /**
     * MEDIA_NEXT substate waiting for the response that names the next media. The answer may be a
     * URI, silence or expired, each with its own method here.
     */
    private final class FETCHING_URI
        extends FETCHING_Common
    {
        @Override
        MediaQueueState<MediaType>
        uri_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final IResponse response = event.getUriResponse();
            final boolean success = response.isSuccess();
            final INetwork network = state.getNetwork();

            if (success)
            {
                e = to_FETCHING_MEDIA(state);

                final IUriResponse uriResponse = ((IUriResponse) response);

                // The id from nextRequestId is kept in the new state and passed to fetchMedia, so
                // only a media response carrying it gets past MEDIA_NEXT_ShortCircuit.
                network.fetchMedia(bus,uriResponse.getMetadata(),e.nextRequestId());
            }
            else
            {
                // A forbidden response stops the queue unless retryOnForbidden is set; every other
                // failure retries after mediaNextRetryDelay. The media retry count is not touched
                // on this path, so URI failures keep retrying with no limit.
                if (response.isForbidden() && !retryOnForbidden)
                {
                    e = to_STOPPED(state);

                    timer.cancel(MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER);
                    timer.cancel(LOCAL_MEDIA_ON_START_TIMER_OWNER);

                    e.setMediaRetries(0);

                    network.cancelMediaRequests();

                    e.drainQueue();

                    EventUtil.fireEvent(
                        InformationalEvent.forbidden(),
                        state,
                        event,
                        bus,
                        tag()
                    );
                }
                else
                {
                    e = to_RETRY(state);

                    EventUtil.fireEventLater(
                        MediaQueueEvent.retry(),
                        mediaNextRetryDelay,
                        MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER,
                        state,
                        event,
                        bus,
                        timer,
                        tag()
                    );
                }
            }

            Development.trace(
                tag(),
                String.format(
                    "[uri-response.success]: %s",
                    success
            ));

            // Same change-only reporting as FETCHING_MEDIA, tracked by its own
            // lastNextMediaRequestFailed flag.
            if (!success
                && !state.isLastNextMediaRequestFailed())
            {
                e.setLastNextMediaRequestFailed(true);

                network.sendReport("next media request failed");
            }
            else if (success && state.isLastNextMediaRequestFailed())
            {
                e.setLastNextMediaRequestFailed(false);

                network.sendReport("next media request succeeded");
            }

            return e.edited();
        }

        /**
         * A silence response schedules a fresh next after silenceRefetchDelay, tells ON_DECK to go
         * SILENCE, announces the silence, and returns the fetch region to idle, where that delayed
         * next starts a new URI request.
         */
        @Override
        MediaQueueState<MediaType>
        silence_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            // Scheduled under the retry owner, so a stop before it fires cancels it.
            EventUtil.fireEventLater(
                MediaQueueEvent.next(),
                silenceRefetchDelay,
                MEDIA_QUEUE_BEHAVIOR_TIMER_OWNER,
                state,
                event,
                bus,
                timer,
                tag()
            );

            EventUtil.fireEvent(
                MediaQueueEvent.silence(),
                state,
                event,
                bus,
                tag()
            );

            EventUtil.fireEvent(
                InformationalEvent.silence(),
                state,
                event,
                bus,
                tag()
            );

            e = to_MEDIA_NEXT_IDLE(state);

            return e.edited();
        }

        /**
         * An expired response tells ON_DECK to empty and then to use local media, announces the
         * expiry, and leaves the fetch region idle with no retry scheduled.
         */
        @Override
        MediaQueueState<MediaType>
        expired_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            // The empty event reaches the current ON_DECK handler, which for NOT_FILLED, FILLED
            // and LOCAL_MEDIA_ON_DECK also changes the request id.
            EventUtil.fireEvent(
                MediaQueueEvent.empty(),
                state,
                event,
                bus,
                tag()
            );

            EventUtil.fireEvent(
                MediaQueueEvent.local_media(),
                state,
                event,
                bus,
                tag()
            );

            EventUtil.fireEvent(
                InformationalEvent.expired(),
                state,
                event,
                bus,
                tag()
            );

            e = to_MEDIA_NEXT_IDLE(state);

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        retry(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused")
            final MediaQueueEvent<MediaType> event
        )
        {
            // A stray retry event while waiting for a URI is ignored.
            return state;
        }
    }

    /**
     * MEDIA_NEXT substate waiting for the delayed retry event scheduled after a failed URI or
     * media response.
     */
    private final class RETRY
        extends FETCHING_Common
    {
        @Override
        MediaQueueState<MediaType>
        retry(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            // The delayed retry fetches again from the next media URI, under a new request id.
            e = to_FETCHING_URI(state);

            state.getNetwork().fetchNextMediaURI(bus,e.nextRequestId());

            return e.edited();
        }
    }

    /**
     * Fetch region at rest: next starts a URI request, while cancel_media and retry are ignored
     * because nothing is in flight.
     */
    private final class MEDIA_NEXT_IDLE
        extends MEDIA_NEXT_Common
    {
        @Override
        MediaQueueState<MediaType>
        next(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            MediaQueueState.Editor e;

            final INetwork network = state.getNetwork();

            e = to_FETCHING_URI(state);

            final int requestId;

            // A new request id per fetch makes any older response stale.
            requestId = e.nextRequestId();

            network.fetchNextMediaURI(bus,requestId);

            return e.edited();
        }

        @Override
        MediaQueueState<MediaType>
        cancel_media(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            // A retry event that was scheduled before a cancel_media or a silence lands here and
            // is ignored.
            return state;
        }

        @Override
        MediaQueueState<MediaType>
        retry(
            final MediaQueueState<MediaType> state,
            @SuppressWarnings("unused") final MediaQueueEvent<MediaType> event
        )
        {
            return state;
        }
    }

    /**
     * Drops responses whose request id differs from the current one by returning the unchanged
     * state. A matching response gets null, the same result as an event with no method in the base
     * delegate. For example, after cancel_media gives the state a new id, a late uri_response
     * carrying the old id is ignored.
     */
    private final class MEDIA_NEXT_ShortCircuit
        extends MediaQueueBehaviorDelegate
    {
        @Override
        MediaQueueState<MediaType>
        media_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            final IResponse response = event.getMediaResponse();

            // Compared against the id in the state when the response arrives, which the latest
            // fetch, cancel or empty set.
            if (state.getRequestId() != response.getRequestId())
            {
                Development.trace(
                    tag(),
                    String.format("Ignoring stale media response (%s): %s",response.getRequestId(),response)
                );

                return state;
            }

            return null;
        }

        @Override
        MediaQueueState<MediaType>
        expired_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            final IResponse response = event.getExpiredResponse();

            if (state.getRequestId() != response.getRequestId())
            {
                // We might be getting retries that we've already superceded.
                Development.trace(
                    tag(),
                    String.format("Ignoring stale expired response (%s): %s",response.getRequestId(),response)
                );

                return state;
            }

            return null;
        }

        @Override
        MediaQueueState<MediaType>
        silence_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event
        )
        {
            final IResponse response = event.getSilenceResponse();

            if (state.getRequestId() != response.getRequestId())
            {
                // We might be getting retries that we've already superceded.
                Development.trace(
                    tag(),
                    String.format("Ignoring stale silence response (%s): %s",response.getRequestId(),response)
                );

                return state;
            }

            return null;
        }

        @Override
        MediaQueueState<MediaType>
        uri_response(
            final MediaQueueState<MediaType> state,
            final MediaQueueEvent<MediaType> event)
        {
            final IResponse response = event.getUriResponse();

            if (state.getRequestId() != response.getRequestId())
            {
                // We might be getting retries that we've already superceded.
                Development.trace(
                    tag(),
                    String.format("Ignoring stale uri response (%s): %s",response.getRequestId(),response)
                );

                return state;
            }

            return null;
        }
    }

    /**
     * Adds no overrides; it is the shared superclass of MEDIA_NEXT_IDLE and FETCHING_Common.
     */
    private class MEDIA_NEXT_Common
        extends STARTED_Common
    {
    }
}
