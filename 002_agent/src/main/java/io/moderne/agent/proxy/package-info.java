@NullMarked
package io.moderne.agent.proxy;

import org.jspecify.annotations.NullMarked;
