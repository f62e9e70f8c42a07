package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.function.Predicate;

/** Stand-in for Forge's CancellableEventBus: a predicate listener returning true cancels and stops the post. */
public class CancellableEventBus<E> extends EventBus<E> {
   public void addListener(Predicate<E> listener) {
      listeners.add(listener);
   }

   @Override
   public boolean post(E event) {
      for (Predicate<E> listener : List.copyOf(listeners)) {
         if (listener.test(event)) {
            return true;
         }
      }
      return false;
   }
}
