package pro.zenridor.bag.res

/**
 * Entry point of the module's resources; the accessors are extension properties on the nested
 * objects, one file per resource type.
 */
internal object Res {
  public object drawable

  public object font
}
