// Stand-in for Mojang Brigadier: com.mojang.brigadier.exceptions.CommandExceptionType (only what the mod uses).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
