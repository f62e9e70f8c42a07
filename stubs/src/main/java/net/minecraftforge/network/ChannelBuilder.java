package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

/** Stand-in for Forge's ChannelBuilder. */
public final class ChannelBuilder {
   private final Identifier name;
   private int protocolVersion;
   private VersionTest acceptedVersions = (status, version) -> version == protocolVersion;

   private ChannelBuilder(Identifier name) {
      this.name = name;
   }

   public static ChannelBuilder named(Identifier name) {
      return new ChannelBuilder(name);
   }

   public ChannelBuilder networkProtocolVersion(int version) {
      this.protocolVersion = version;
      return this;
   }

   public ChannelBuilder acceptedVersions(VersionTest test) {
      this.acceptedVersions = test;
      return this;
   }

   /** Client and server run in this process with the same channel, so the peer always has our version. */
   public SimpleChannel simpleChannel() {
      if (!acceptedVersions.accepts(Status.PRESENT, protocolVersion)) {
         throw new IllegalStateException("Channel " + name + " does not accept its own version " + protocolVersion);
      }
      return new SimpleChannel(name);
   }

   /** Whether the peer's channel version is accepted. */
   @FunctionalInterface
   public interface VersionTest {
      boolean accepts(Status status, int version);
   }

   public enum Status {
      PRESENT
   }
}
