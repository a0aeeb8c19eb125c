/*
 * Resolves a PaperCut user id to a local User by first fetching fresh details from PaperCut and
 * then creating or refreshing the stored row. A per-id lock from UserCreationLocks serializes the
 * find-then-create step inside this service instance. Integration not-found errors become
 * UserNotFoundException and persistence errors become UserServiceException.
 */
package com.brarorex.barista.domain.user;

import com.brarorex.barista.integration.PapercutService;
import com.brarorex.barista.integration.UserDetailsRequest;
import com.brarorex.barista.integration.UserDetailsResponse;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {
  private static final Logger log = LoggerFactory.getLogger(UserService.class);

  private final PapercutService papercutService;
  private final UserRepository userRepository;
  private final UserCreationLocks userCreationLocks;

  @Autowired
  public UserService(PapercutService papercutService, UserRepository userRepository) {
    this.papercutService = papercutService;
    this.userRepository = userRepository;

    this.userCreationLocks = new UserCreationLocks();
  }

  /**
   * Find user from PaperCut
   */
  @Transactional(propagation = Propagation.NOT_SUPPORTED)
  public User find(long externalUserId) throws UserServiceException, UserNotFoundException {
    // fetch details from PaperCut
    UserDetailsResponse userDetails = fetch(externalUserId);

    // and then update local details
    return createOrUpdate(userDetails);
  }

  /**
   * The request is logged before the call and the response after it, so a missing second log line
   * points to a failed call.
   */
  private UserDetailsResponse fetch(long externalUserId) throws UserNotFoundException {

    try {
      UserDetailsRequest request = new UserDetailsRequest(externalUserId);
      log.info("Requesting user details: {}", request);

      UserDetailsResponse response = papercutService.userDetails(request);

      log.info("Received user details: {}", response);
      return response;

    } catch (com.brarorex.barista.integration.UserNotFoundException e) {
      throw new UserNotFoundException(e);
    }
  }

  /**
   * Admin is true when PaperCut reports the user as either job ticketing administrator or
   * operator.
   */
  private User createOrUpdate(UserDetailsResponse userDetails) throws UserServiceException {

    try {

      Optional<User> existingUser;
      // Locking on the shared Long for this id lets only one thread at a time check for and insert
      // this user, so two concurrent first logins do not both create a row.
      synchronized (this.userCreationLocks.get(userDetails.getId())) {
        existingUser = userRepository.findByExternalId(userDetails.getId());
        // Returns from inside the lock, so a newly created user is saved before the lock is
        // released.
        if (!existingUser.isPresent()) {
          User user = new User(userDetails.getId(), userDetails.getUsername(), userDetails.getFullName(),
            userDetails.getEmail(), userDetails.isJobTicketingAdministrator() || userDetails.isJobTicketingOperator());
          return userRepository.save(user);
        }
      }

      // We only update existing users without synchronization
      User user = existingUser.get();
      // Overwrites all stored details and the admin flag with PaperCut's current values on every
      // call.
      user.update(userDetails.getUsername(), userDetails.getFullName(), userDetails.getEmail(),
        userDetails.isJobTicketingAdministrator() || userDetails.isJobTicketingOperator());
      // Outside a transaction save merges into a new instance, which lacks the transient admin flag.
      userRepository.save(user);
      return user;

    } catch (DataAccessException e) {
      throw new UserServiceException(e);
    }
  }
}
