/*
 * Spring Data repository for User rows keyed by a String id. It adds two JPQL queries to the CRUD
 * methods: a lookup by email that returns null when no row matches, and a bulk delete by id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.User
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.UserRepository")
interface UserRepository : CrudRepository<User, String> {
    @Query("SELECT u FROM User u WHERE u.email = :email")
    fun findByEmail(@Param("email") email: String): User?

    @Modifying
    @Query("DELETE FROM User u WHERE u.id = :id")
    fun delete(@Param("id") id: String)
}
