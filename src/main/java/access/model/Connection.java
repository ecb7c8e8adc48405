/*
 * A service's connection as Manage knows it: its protocol and its Manage identifier. Not stored.
 */
package access.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class Connection {

    private EntityType protocol;

    private String manageIdentifier;
}
