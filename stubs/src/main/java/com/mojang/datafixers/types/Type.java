// Stand-in for DataFixerUpper's Type (host not served): only named in a constructor signature.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
