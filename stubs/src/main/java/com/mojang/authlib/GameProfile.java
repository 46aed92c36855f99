// Stand-in for Mojang authlib: com.mojang.authlib.GameProfile (no registry serves it); only what this mod uses.
package com.mojang.authlib;

public class GameProfile {
}
