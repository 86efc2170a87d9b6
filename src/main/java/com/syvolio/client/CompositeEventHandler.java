package com.syvolio.client;

import com.syvolio.client.Behavior.EventHandler;

import java.util.Stack;

/**
 * Builds a tree of event handlers out of nested clauses:
 * 
 *   () - short circuited (beginShortCircuiting/endShortCircuiting): the handlers are tried in order and
 *        the result of the first one that applies is returned.
 *   [] - concurrent (beginAnd/endAnd): every handler is applied in order, each one receiving the state
 *        produced by the last one that applied; the state of the last applied handler is returned.
 * 
 * Handlers added with handle() go into the currently open clause. Every begin call must be matched
 * by its end call before the handler is called.
 *
 */
public class CompositeEventHandler<StateType, EventType> implements EventHandler<StateType, EventType> {

    /**
     * Null until the first begin or handle call; a lone handle call makes the handler itself the
     * root.
     */
    private EventHandler<StateType, EventType> current; //the current clause that new clauses are added to
    private Stack<EventHandler<StateType, EventType>> up = new Stack<>(); //the enclosing clauses to return to
    
    @Override
    public StateType call(EventType event, StateType pre) {
        
        // A non-empty stack means some begin call still lacks its matching end.
        if (!up.isEmpty()) {
            throw new IllegalStateException("CompositeEventHandler not structured properly.");
        }
        
        if (null != current) {
            return current.call(event, pre);
        } else {
            throw new IllegalStateException("CompositeEventHandler does not exist for this state/event.");
        }
    }
    
    public void beginShortCircuiting(EventHandler<StateType, EventType> handler) {
        
        ShortCircuitingEventHandler<StateType, EventType> sc = new ShortCircuitingEventHandler<>(handler);
        if (null == this.current) {
            this.current = sc;
            // The root clause is pushed too, so its closing end pops it back into current and
            // empties the stack.
            this.up.push(sc);
        } else {
            // Nesting works only inside a clause; a plain handler at the root cannot take
            // children.
            if (this.current instanceof Composite) {                
                
                @SuppressWarnings("unchecked")
                Composite<StateType, EventType> c = (Composite<StateType, EventType>)this.current;
                c.add(sc);
                
                this.up.push(this.current);
                this.current = sc;
            } else {
                throw new IllegalStateException("Calling beginShortCircuiting under a non-composite handler context.");
            }
        }
        
    }

    public void endShortCircuiting() {
        
        if (current instanceof ShortCircuitingEventHandler) {
                        
            // The check tests only the type of the open clause, so an end must close the innermost
            // clause of that kind.
            current = up.pop();
        
        } else {
            throw new IllegalStateException("Calling endShortCircuiting without matching beginShortCircuiting.");
        }
        
    }

    /**
     * Adds a leaf to the open clause without changing which clause is open.
     */
    public void handle(EventHandler<StateType, EventType> handler) {
        
        if (null == this.current) {
            this.current = handler;
        } else {
            if (this.current instanceof Composite) {
                
                @SuppressWarnings("unchecked")
                Composite<StateType, EventType> c = (Composite<StateType, EventType>)this.current;
                c.add(handler);
            } else {
                throw new IllegalStateException("Calling handle under a non-composite handler context.");
            }
        }
    }
        
    /**
     * Counterpart of beginShortCircuiting for concurrent clauses: it adds to the current clause wherever you are,
     * and the clause is closed via endAnd.
     */
    public void beginAnd() {
       
        ConcurrentEventHandler<StateType, EventType> e = new ConcurrentEventHandler<>();
        if (null == this.current) {
            this.current = e;
            this.up.push(e);
        } else {
            if (this.current instanceof Composite) {
                
                @SuppressWarnings("unchecked")
                Composite<StateType, EventType> c = (Composite<StateType, EventType>)this.current;
                c.add(e);
                
                this.up.push(this.current);
                this.current = e;
            } else {
                throw new IllegalStateException("Calling beginAnd under a non-composite handler context.");
            }
        }
    }
    
    public void endAnd() {
        
        if (current instanceof ConcurrentEventHandler) {
           
            this.current = this.up.pop();
        
        }else {
            throw new IllegalStateException("Calling endAnd without matching beginAnd.");
        }
    }

    @Override
    public String toString() {
        return "CompositeEventHandler [current=" + current + ", up=" + up + "]";
    }
    
    // ========================================================================
    // Demo
    // ========================================================================
    
    private static class Handler implements EventHandler<Object, Object> {

        private final String value;
        
        public Handler(String v) {
            this.value = v;
        }
        
        @Override
        public Object call(Object event, Object state) {
            
            System.out.println(value);
            return value;
        }

        @Override
        public String toString() {
            return "Handler [value=" + value + "]";
        }
    }
    
    public static void main(String[] args) {
        
        CompositeEventHandler<Object, Object> c = new CompositeEventHandler<>();
        
        c.beginShortCircuiting(new Handler(null));
            c.beginAnd();
                c.beginShortCircuiting(new Handler(null));
                    c.handle(new Handler("h1"));
                c.endShortCircuiting();
                c.handle(new Handler("h2"));
                c.beginShortCircuiting(new Handler("sc3"));
                    c.handle(new Handler("no"));
                c.endShortCircuiting();
            c.endAnd();
        c.endShortCircuiting();

        
        // Prints h1, h2 and sc3; "no" never runs because sc3 already returned a value.
        c.call(null, null);
    }
}
