// Stand-in for the Drareno runtime's group class, named by the generated DrarenoMediator.
package io.drareno.permissions;

import io.drareno.DrarenoObject;

public class DrarenoGroup extends DrarenoObject {
}
