package flipboard.curatedpackage

import flipboard.model.ValidSectionLink

/**
 * The row after a group that opens the group's section.
 */
internal class SectionLinkItem2(val link: ValidSectionLink) : PackageRow(3)
