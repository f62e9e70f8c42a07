package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Stand-in for Forge's EventBus: listeners run in registration order. */
public class EventBus<E> {
   final List<Predicate<E>> listeners = new ArrayList<>();

   public void addListener(Consumer<E> listener) {
      listeners.add(event -> {
         listener.accept(event);
         return false;
      });
   }

   /** Runs every listener; returns true only on a cancellable bus when a listener cancelled the event. */
   public boolean post(E event) {
      for (Predicate<E> listener : List.copyOf(listeners)) {
         listener.test(event);
      }
      return false;
   }
}
