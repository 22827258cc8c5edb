// Stand-in of Forge 47 for the Lumenite stand-in host.
package net.minecraftforge.eventbus.api;

public class Event {
}
