// Stand-in for the Drareno runtime's user class, named by the generated DrarenoMediator.
package io.drareno.permissions;

import io.drareno.DrarenoObject;

public class DrarenoUser extends DrarenoObject {
}
