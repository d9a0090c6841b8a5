package flipboard.curatedpackage

import flipboard.model.ValidSectionLink

/**
 * The row after a group that opens the group's section.
 */
internal class FranchiseSectionLinkItem(val link: ValidSectionLink) : PackageRow(3)
